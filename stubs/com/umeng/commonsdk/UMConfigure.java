// Plain stand-in for the analytics SDK's start-up call. The served com.umeng.umsdk:common AAR
// can't run here: its classes carry no stack map frames, so the JVM's verifier rejects them
// (VerifyError) when Robolectric loads them. This keeps what the app hands in and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static volatile String appKey;
    private static volatile String channel;
    private static volatile boolean logEnabled;

    private UMConfigure() {}

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** What init and setLogEnabled were given, for a person to read. */
    public static String describe() {
        return "appKey=" + appKey + ", channel=" + channel + ", logEnabled=" + logEnabled;
    }
}
