/*
 * Drives the log-reporting SDK, two Flutter plugins and the push client inside Robolectric,
 * playing the device and the host app, and prints each input and its result without asserting
 * anything. run() first grants the network permission and sets a connected Wi-Fi network, then
 * calls logReporting, flutterPlugins and pushInit in that order. logReporting talks to a local
 * LtsEndpoint. After each step it uses waitForSdk to let the SDK's three worker threads finish
 * before it reads the endpoint and the database. flutterPlugins sends method calls through a
 * FlutterEngine and runs the main looper after each one with idle().
 */
import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.util.Log
import com.cloud.lts.LTSSDK
import com.cloud.lts.UserConfig
import com.cloud.lts.database.DatabaseUtil
import com.cloud.lts.util.thread.LTSThreadPool
import com.ishumei.sm_fraud.SmFraudPlugin
import com.zalnotec.kyy_umeng_share.KyyUmengSharePlugin
import endpoint.LtsEndpoint
import io.flutter.embedding.engine.FlutterEngine
import io.rong.push.RongPushClient
import io.rong.push.RongPushPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Does the host's part for every job once and prints what went in and what came back. It asserts
 * nothing. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * The Robolectric application that every SDK and plugin here is built on.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Posts a marker task to each of the SDK's three single-thread pools and waits for it. Each
     * pool runs its tasks in order, so the marker runs only after everything queued before it. The
     * second round also waits for work that one thread queued on another after that other had
     * already been passed.
     */
    private fun waitForSdk() = repeat(2) {
        for (thread in listOf(LTSThreadPool.defaultMessageThread, LTSThreadPool.getCacheThread(), LTSThreadPool.getReportThread())) {
            val done = CountDownLatch(1)
            thread.prepareExecute { done.countDown() }
            done.await()
        }
    }

    /**
     * Gives background threads 100 ms, then runs the tasks queued on the main looper, so their
     * effects show before anything is printed.
     */
    private fun idle() {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        // The device's part: a network, and the normal permission granted at install.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        // Makes ConnectivityManager report an active, connected Wi-Fi network; the jobs test shows
        // that with no active network nothing is sent.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        logReporting()
        flutterPlugins()
        pushInit()
    }

    private fun logReporting() {
        // A local endpoint that takes the SDK's reports. It reads its key store from the
        // lts.keystore system property, and its url becomes the config's url host.
        val endpoint = LtsEndpoint(System.getProperty("lts.keystore"), "changeit", "example-ak")
        println("== Log-reporting SDK, LTS endpoint replacement at ${endpoint.url()}")
        // Waits for the SDK threads before printing, so the endpoint's counts and the database row
        // count reflect the step just done.
        fun state(step: String) {
            waitForSdk()
            println("$step\n   endpoint received ${endpoint.receivedCounts()}, database holds ${DatabaseUtil.dataDao.queryAllLog().size} rows")
        }
        // Threshold 30 is the lowest the config check accepts, since 29 is refused in the jobs
        // test; background reporting is on, so the pause and stop below reports the cache.
        val builder = UserConfig.Builder().setProjectId("project1").setAccessKey("example-ak").setSecretKey("example-sk")
            .setRegion("cn-north-4").setGroupId("group1").setStreamId("stream1").setCacheThreshold(30)
            .setTimeInterval(1800).setIsReportBackground(true).setUrlHost(endpoint.url())
        val config = builder.build()
        println("start LTSSDK with $config")
        // 1000 keeps the SDK's own logging quiet during the normal steps.
        LTSSDK.setLogLevel(1000)
        val sdk = LTSSDK(app, config)
        // Creating and resuming an activity gives the lifecycle callback a running app, which
        // pause().stop() later sends to the background.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        state("after start")
        // 35 rows reach the threshold of 30 for group1/stream1, so this call reaches the sending
        // of cached rows.
        sdk.cacheLogs(hashMapOf("app" to "example"), Array(35) { hashMapOf<String, Any>("message" to "cached log $it") })
        state("cacheLogs: 35 logs, threshold 30")
        // Skips the cache; the row is cached only if sending fails.
        sdk.reportLogs(hashMapOf("app" to "example"), "a log reported at once")
        state("reportLogs: 1 log")
        // Puts the app in the background; with isReportBackground on, onLifeCycleEvent reports the
        // cache.
        activity.pause().stop()
        state("app sent to background")
        // One row, far under the threshold, so it stays cached until clearCachedLogs deletes it.
        sdk.cacheLogs(hashMapOf("app" to "example"), "one more")
        state("cacheLogs: 1 log")
        sdk.clearCachedLogs()
        state("clearCachedLogs")
        println("a config with an empty stream id:")
        // WARN lets the config error and the not-initialized error through. Clearing ShadowLog
        // first leaves only the lines from this refused SDK.
        LTSSDK.setLogLevel(Log.WARN)
        ShadowLog.clear()
        // An empty stream id fails the config check, so this SDK never starts and cacheLogs only
        // logs that it is not initialized.
        LTSSDK(app, builder.setStreamId("").build()).cacheLogs(hashMapOf("app" to "example"), "refused")
        ShadowLog.getLogs().forEach { println("   log: ${it.msg}") }
        LTSSDK.setLogLevel(1000)
        // received is looked up by group and stream; firstOrNull prints null when nothing arrived.
        println("first log received: ${endpoint.received("group1", "stream1").firstOrNull()}")
        endpoint.stop()
    }

    private fun flutterPlugins() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The fraud plugin is attached without an activity, the share plugin with the one built
        // above.
        val engine = FlutterEngine(app)
        engine.attach(SmFraudPlugin(), null)
        engine.attach(KyyUmengSharePlugin(), activity)
        // Makes the package manager report this package as installed while the share calls run.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.tencent.mm" })
        // An 8-byte file in the cache folder, whose path the image share calls pass.
        val image = File(app.cacheDir, "example.png").apply { writeBytes(ByteArray(8)) }
        // Each entry is channel to (method, arguments). The list also makes an unknown call, a
        // create call missing some fields and a media call with type 7, to show what those reply.
        val calls = listOf(
            "sm_fraud" to ("getPlatformVersion" to null),
            "sm_fraud" to ("getSDKVersion" to null),
            "sm_fraud" to ("create" to mapOf("appId" to "app1")),
            "sm_fraud" to ("create" to mapOf("organization" to "org1", "appId" to "app1", "channel" to "example")),
            "sm_fraud" to ("getDeviceId" to null),
            "sm_fraud" to ("unknownMethod" to null),
            "kyy_umeng_share" to ("getPlatformVersion" to null),
            "kyy_umeng_share" to ("initUMConfigure" to mapOf("appKey" to "key1", "channel" to "example", "logEnabled" to true)),
            "kyy_umeng_share" to ("initPlatformConfig" to mapOf("platform" to "Wechat", "appId" to "wx1", "appSecret" to "s1", "applicationId" to "")),
            "kyy_umeng_share" to ("checkInstall" to mapOf("platform" to "QQ")),
            "kyy_umeng_share" to ("auth" to mapOf("platform" to "Wechat")),
            "kyy_umeng_share" to ("shareText" to mapOf("platform" to "Wechat", "text" to "hello")),
            "kyy_umeng_share" to ("shareText" to mapOf("platform" to "QQ", "text" to "hello QQ")),
            "kyy_umeng_share" to ("shareImageAndText" to mapOf("platform" to "Wechat", "text" to "look", "shareImage" to image.path)),
            "kyy_umeng_share" to ("shareWebPage" to mapOf("platform" to "Wechat", "title" to "page", "descr" to "d", "webpageUrl" to "https://example.org")),
            "kyy_umeng_share" to ("shareImage" to mapOf("platform" to "Wechat", "shareImage" to image.path)),
            "kyy_umeng_share" to ("shareVideo" to mapOf("platform" to "Wechat", "title" to "v", "videoUrl" to "https://example.org/v")),
            "kyy_umeng_share" to ("shareMedia" to mapOf("platform" to "Wechat", "type" to 0, "title" to "song", "link" to "https://example.org/m")),
            "kyy_umeng_share" to ("shareMedia" to mapOf("platform" to "Wechat", "type" to 7, "title" to "unknown type")),
            "kyy_umeng_share" to ("shareQQMiniApp" to mapOf("platform" to "QQ", "appId" to "m1", "path" to "p", "webpageUrl" to "https://example.org")),
            "kyy_umeng_share" to ("shareWechatMiniApp" to mapOf("platform" to "Wechat", "username" to "gh_1", "path" to "p", "webpageUrl" to "https://example.org")),
        )
        println("== Flutter plugins on the engine stand-in")
        for ((channel, call) in calls) {
            // idle() runs after each call, so work posted to the main looper finishes before the
            // reply and any started activity are printed.
            val reply = engine.call(channel, call.first, call.second)
            idle()
            println("$channel.${call.first}(${call.second ?: ""}) -> $reply")
            // Prints the next activity intent the plugin started, if any, with its extras turned
            // into a map.
            shadowOf(activity).nextStartedActivity?.let { println("   started: $it ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) }}") }
        }
        println("UMConfigure got: ${com.umeng.commonsdk.UMConfigure.describe()}")
        idle()
        // After a last idle, prints what the plugins sent toward Dart.
        engine.sentToDart().forEach { println("sent toward Dart: $it") }
    }

    private fun pushInit() {
        println("== Push init")
        // Prints when the push client calls back with the config builder.
        RongPushClient.setPushEventListener { println("onPushConfigInitFinish got the builder") }
        RongPushPlugin.init(app)
        // Shows the config the push client ended up with after init.
        println("RongPushClient got a config with enableRongPush=${RongPushClient.getPushConfig().isEnableRongPush}")
    }
}
