/*
 * Extends androidx FileProvider without adding or overriding any behaviour.
 */
package com.zalnotec.kyy_umeng_share;

import androidx.core.content.FileProvider;

public class KyyFileProvider extends FileProvider {
}
