// Plain stand-in for the push service client's vendor plugin type, which no registry serves.
package io.rong.push;

import android.content.Context;

import io.rong.push.pushconfig.PushConfig;

public interface IPushPlugin {
    void initConfig(Context context, PushConfig.Builder builder);
}
