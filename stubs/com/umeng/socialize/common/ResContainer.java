// Replacement for the share SDK, which no registry serves.
package com.umeng.socialize.common;

import android.content.Context;

public final class ResContainer {
    private ResContainer() {}

    /** The id of the app's resource of that type and name, or 0. */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
