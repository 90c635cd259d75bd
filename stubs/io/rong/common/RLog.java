// Plain stand-in for the push service's client logger, which no registry serves.
package io.rong.common;

import android.util.Log;

public final class RLog {
    private RLog() {}

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
