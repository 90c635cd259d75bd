// Plain stand-in for the push service's client, which no registry serves: it keeps the listener
// that an app sets and the config that init hands it.
package io.rong.push;

import io.rong.push.pushconfig.PushConfig;

public final class RongPushClient {
    private static volatile PushEventListener pushEventListener;
    private static volatile PushConfig pushConfig;

    private RongPushClient() {}

    public static void setPushEventListener(PushEventListener listener) {
        pushEventListener = listener;
    }

    public static PushEventListener getPushEventListener() {
        return pushEventListener;
    }

    public static void setPushConfig(PushConfig config) {
        pushConfig = config;
    }

    public static PushConfig getPushConfig() {
        return pushConfig;
    }
}
