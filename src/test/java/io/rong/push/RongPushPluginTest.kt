package io.rong.push

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import io.rong.push.notification.PushMessageReceiver
import io.rong.push.pushconfig.PushConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A vendor plugin that the app ships; the others of the list are absent here. */
class FCMPushPlugin : IPushPlugin {
    override fun initConfig(context: Context, builder: PushConfig.Builder) {
        calls.add("FCM sees ${builder.build().isEnableRongPush}")
    }

    companion object {
        val calls = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
class RongPushPluginTest {
    @Test
    fun initBuildsTheConfigFromTheManifestAndHandsItOn() {
        val app = RuntimeEnvironment.getApplication()
        val receiver = ComponentName(app, PushMessageReceiver::class.java)
        RongPushClient.setPushEventListener { builder -> FCMPushPlugin.calls.add("listener") }

        RongPushPlugin.init(app)
        assertEquals(listOf("FCM sees true", "listener"), FCMPushPlugin.calls)
        assertTrue(RongPushClient.getPushConfig().isEnableRongPush)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
            app.packageManager.getComponentEnabledSetting(receiver))

        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        metaData.putBoolean("RONG_PUSH_ENABLE", false)
        metaData.putBoolean("RONG_PUSH_MESSAGE_RECEIVER_ENABLE", false)
        FCMPushPlugin.calls.clear()
        RongPushClient.setPushEventListener { builder -> builder.enableRongPush(true) }

        RongPushPlugin.init(app)
        assertEquals(listOf("FCM sees false"), FCMPushPlugin.calls)
        // The listener runs last, so its change is in the config the client gets.
        assertTrue(RongPushClient.getPushConfig().isEnableRongPush)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(receiver))

        RongPushClient.setPushEventListener(null)
        RongPushPlugin.init(app)
        assertFalse(RongPushClient.getPushConfig().isEnableRongPush)
    }
}
