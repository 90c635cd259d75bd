/*
 * Brings up the push layer by reflection. It builds one instance of each vendor plugin class found
 * in the build, then passes a single PushConfig.Builder through the app's manifest settings, every
 * plugin, and any registered listener before publishing the built config to RongPushClient. The
 * builder is the only state they share. Plugins must be parsed before initPushPlugin runs, or the
 * plugin loop has nothing to call.
 */
package io.rong.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import io.rong.common.RLog;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.pushconfig.PushConfig;

import java.util.ArrayList;
import java.util.List;

public class RongPushPlugin {
    private static final String TAG = "RongPushPluginInit";
    private static final String RONG_PUSH_ENABLE = "RONG_PUSH_ENABLE";
    private static final String RONG_PUSH_MESSAGE_RECEIVER_ENABLE =
            "RONG_PUSH_MESSAGE_RECEIVER_ENABLE";
    private static final String PLUGIN_XIAOMI_PUSH = "io.rong.push.XiaoMiPushPlugin";
    private static final String PLUGIN_XIAOMI_GLOBAL_PUSH = "io.rong.push.XiaoMiGlobalPushPlugin";
    private static final String PLUGIN_HUAWEI_PUSH = "io.rong.push.HWPushPlugin";
    private static final String PLUGIN_OPPO_PUSH = "io.rong.push.OppoPushPlugin";
    private static final String PLUGIN_VIVO_PUSH = "io.rong.push.VivoPushPlugin";
    private static final String PLUGIN_MEIZU_PUSH = "io.rong.push.MeiZuPushPlugin";
    private static final String PLUGIN_FCM_PUSH = "io.rong.push.FCMPushPlugin";

    /**
     * Order here sets the order in which plugins are created and configure the shared builder.
     */
    private static final String[] PLUGIN_LIST = {
        PLUGIN_XIAOMI_PUSH,
        PLUGIN_XIAOMI_GLOBAL_PUSH,
        PLUGIN_HUAWEI_PUSH,
        PLUGIN_OPPO_PUSH,
        PLUGIN_VIVO_PUSH,
        PLUGIN_MEIZU_PUSH,
        PLUGIN_FCM_PUSH
    };

    /**
     * Filled only by parsePushPlugin, holding just the plugins whose classes loaded.
     */
    List<IPushPlugin> mPluginList = new ArrayList<>();

    private RongPushPlugin() {}

    /**
     * Each call builds a fresh instance, so repeated calls re-run every plugin and republish the
     * config.
     */
    public static void init(Context context) {
        RongPushPlugin rongPushPlugin = new RongPushPlugin();
        rongPushPlugin.parsePushPlugin(context);
        rongPushPlugin.initPushPlugin(context);
    }

    private void initPushPlugin(Context context) {
        PushConfig.Builder builder = new PushConfig.Builder();
        // Manifest flags are applied first, so every plugin then sees and may change the builder.
        initRongPush(context, builder);
        for (IPushPlugin plugin : mPluginList) {
            // A failing plugin is logged and skipped so the remaining plugins and the final
            // publish still run.
            try {
                plugin.initConfig(context, builder);
            } catch (Exception e) {
                RLog.e(
                        TAG,
                        "initPushPlugin: "
                                + plugin.getClass().getSimpleName()
                                + " init error:"
                                + e.getMessage());
            }
        }
        // The listener gets the builder before build(), so it can still edit the config that gets
        // published.
        callInitListener(builder);
        RongPushClient.setPushConfig(builder.build());
    }

    private void callInitListener(PushConfig.Builder builder) {
        PushEventListener pushEventListener = RongPushClient.getPushEventListener();
        if (hasOnInitListener(pushEventListener)) {
            pushEventListener.onPushConfigInitFinish(builder);
        }
    }

    /**
     * A null listener returns false; otherwise this returns true only if getMethod finds
     * onPushConfigInitFinish taking a builder.
     */
    private boolean hasOnInitListener(PushEventListener pushEventListener) {
        if (pushEventListener == null) {
            return false;
        }
        try {
            PushEventListener.class.getMethod("onPushConfigInitFinish", PushConfig.Builder.class);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void initRongPush(Context context, PushConfig.Builder builder) {
        try {
            ApplicationInfo ai =
                    context.getPackageManager()
                            .getApplicationInfo(
                                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Both flags default to true when absent, so push and the receiver stay on unless the
            // manifest turns them off.
            boolean enable = ai.metaData.getBoolean(RONG_PUSH_ENABLE, true);
            boolean enableRongReceiver =
                    ai.metaData.getBoolean(RONG_PUSH_MESSAGE_RECEIVER_ENABLE, true);
            builder.enableRongPush(enable);
            if (!enableRongReceiver) {
                disableRongPushMessageReceiver(context);
            }
        } catch (Exception e) {
            RLog.e(TAG, "enable: ", e);
        }
    }

    private void disableRongPushMessageReceiver(Context context) {
        ComponentName componentName = new ComponentName(context, PushMessageReceiver.class);
        // DONT_KILL_APP keeps the running process alive, and the disabled state persists after
        // restarts.
        context.getPackageManager()
                .setComponentEnabledSetting(
                        componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
    }

    private void parsePushPlugin(Context context) {
        for (String plugin : PLUGIN_LIST) {
            try {
                // A vendor class missing from the build throws here and is only logged, so only
                // plugins that are present get added.
                IPushPlugin pushPlugin = (IPushPlugin) Class.forName(plugin).newInstance();
                mPluginList.add(pushPlugin);
            } catch (Exception e) {
                RLog.e(TAG, "parsePushPlugin: ", e);
            }
        }
    }
}
