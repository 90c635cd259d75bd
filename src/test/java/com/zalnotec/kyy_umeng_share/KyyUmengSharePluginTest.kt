package com.zalnotec.kyy_umeng_share

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.tencent.tauth.Tencent
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import io.flutter.embedding.engine.FlutterEngine
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KyyUmengSharePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private lateinit var engine: FlutterEngine
    private lateinit var plugin: KyyUmengSharePlugin

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine = FlutterEngine(app)
        plugin = KyyUmengSharePlugin()
        engine.attach(plugin, activity)
        call("initPlatformConfig", mapOf("platform" to "Wechat", "appId" to "wx1", "appSecret" to "s1", "applicationId" to ""))
    }

    @After
    fun signOut() {
        UMShareAPI.setSignedInUser(null)
    }

    private fun call(method: String, arguments: Map<String, Any?>?): FlutterEngine.Reply {
        val reply = engine.call("kyy_umeng_share", method, arguments)
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun install(platform: SHARE_MEDIA) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = platform.appPackage })
    }

    private fun status(reply: FlutterEngine.Reply) = (reply.value as Map<*, *>)["um_status"]

    @Test
    fun initShareAndActivityResultsGoThroughTheShareSdk() {
        assertEquals("Android 15", call("getPlatformVersion", null).value)
        assertEquals(true, call("initUMConfigure", mapOf("appKey" to "key1", "channel" to "test", "logEnabled" to true)).value)
        assertEquals(app.packageName + ".fileprovider", PlatformConfig.getFileProvider())
        assertArrayEquals(arrayOf("wx1", "s1"), PlatformConfig.getKeys(SHARE_MEDIA.WEIXIN))

        assertEquals(false, call("checkInstall", mapOf("platform" to "Wechat")).value)
        install(SHARE_MEDIA.WEIXIN)
        assertEquals(true, call("checkInstall", mapOf("platform" to "Wechat")).value)

        val shared = call("shareText", mapOf("platform" to "WechatSession", "text" to "hello"))
        assertEquals(mapOf("um_status" to "SUCCESS"), shared.value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("com.tencent.mm", intent.`package`)
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT))

        engine.deliverActivityResult(7, Activity.RESULT_OK, null)
        assertEquals(listOf(7, Activity.RESULT_OK), UMShareAPI.get(activity).activityResults.last().toList())

        // After a configuration change, shares still go and the new activity's results reach the SDK.
        val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine.recreateActivity(recreated)
        assertEquals("SUCCESS", status(call("shareText", mapOf("platform" to "Wechat", "text" to "again"))))
        assertEquals("again", shadowOf(recreated).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        engine.deliverActivityResult(8, Activity.RESULT_OK, null)
        assertEquals(listOf(8, Activity.RESULT_OK), UMShareAPI.get(recreated).activityResults.last().toList())

        engine.detach(plugin)
        assertEquals("notImplemented", call("getPlatformVersion", null).status)
    }

    /** KyyFileProvider serves the share SDK's local images; FileProvider caches its roots per process. */
    @Test
    fun localImagesGoAsContentUrisOfTheFileProvider() {
        val authority = app.packageName + ".fileprovider"
        assertEquals(KyyFileProvider::class.java.name, app.packageManager.resolveContentProvider(authority, 0)!!.name)
        assertEquals("paths", app.resources.getXml(R.xml.filepaths).run { next(); next(); name })
        val notes = File(app.filesDir, "notes/a.txt").apply { parentFile!!.mkdirs(); writeText("shared") }
        assertEquals("content://$authority/files/notes/a.txt", FileProvider.getUriForFile(app, authority, notes).toString())

        install(SHARE_MEDIA.WEIXIN)
        val image = File(app.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val reply = call("shareImageAndText", mapOf("platform" to "Wechat", "text" to "look", "shareImage" to image.path))
        assertEquals("SUCCESS", status(reply))
        val intent = shadowOf(activity).nextStartedActivity
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://${app.packageName}.fileprovider/cache/photo.png", uri.toString())
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(uri)!!.readBytes())
        assertEquals("look", intent.getStringExtra(Intent.EXTRA_TEXT))

        // An image sent from Dart as bytes.
        assertEquals("SUCCESS", status(call("shareImage", mapOf("platform" to "Wechat", "shareImage" to byteArrayOf(4, 5)))))
        val bytesUri = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(byteArrayOf(4, 5), app.contentResolver.openInputStream(bytesUri)!!.readBytes())
    }

    @Test
    fun platformNamesMapAndQqTextGoesByChooser() {
        call("initPlatformConfig", mapOf("platform" to "QQ", "appId" to "qq1", "appSecret" to "s2", "applicationId" to "a.b"))
        assertArrayEquals(arrayOf("qq1", "s2"), PlatformConfig.getKeys(SHARE_MEDIA.QQ))
        assertEquals("a.b.fileprovider", PlatformConfig.getFileProvider())
        assertTrue(Tencent.isPermissionGranted())
        // An unknown name configures WeChat.
        call("initPlatformConfig", mapOf("platform" to "Nowhere", "appId" to "wx2", "appSecret" to "s3", "applicationId" to ""))
        assertArrayEquals(arrayOf("wx2", "s3"), PlatformConfig.getKeys(SHARE_MEDIA.WEIXIN))

        assertEquals("SUCCESS", status(call("shareText", mapOf("platform" to "QQ", "text" to "hi qq"))))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val target = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("com.tencent.mobileqq", target.component!!.packageName)
        assertEquals("hi qq", target.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareMediaTypesAndMissingApps() {
        install(SHARE_MEDIA.TWITTER)
        for ((type, text) in listOf(0 to "song\nmusic\nhttps://m.example/1", "1" to "clip\nmusic\nhttps://m.example/1",
            2 to "clip\nmusic\nhttps://m.example/1")) {
            val title = if (type == 0) "song" else "clip"
            val reply = call("shareMedia", mapOf("platform" to "Twitter", "type" to type, "title" to title,
                "desc" to "music", "link" to "https://m.example/1"))
            assertEquals("SUCCESS", status(reply))
            assertEquals(text, shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        }
        assertEquals(mapOf("um_status" to "ERROR", "um_msg" to "INVALID TYPE"),
            call("shareMedia", mapOf("platform" to "Twitter", "type" to 9)).value)
        assertNull(shadowOf(activity).nextStartedActivity)

        val missing = call("shareWebPage", mapOf("platform" to "Sina", "title" to "t", "webpageUrl" to "https://w.example"))
        assertEquals(mapOf("um_status" to "ERROR", "um_msg" to "SINA is not installed"), missing.value)
        assertEquals("notImplemented", call("shareSomething", null).status)
    }

    @Test
    fun miniAppsVideosAndSignIn() {
        install(SHARE_MEDIA.QQ)
        install(SHARE_MEDIA.WEIXIN)
        assertEquals("SUCCESS", status(call("shareQQMiniApp", mapOf("platform" to "QQ", "appId" to "m1", "title" to "t",
            "path" to "p/1", "webpageUrl" to "https://q.example"))))
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("mini program m1 p/1"))
        assertEquals("SUCCESS", status(call("shareWechatMiniApp", mapOf("platform" to "Wechat", "username" to "gh_1",
            "path" to "p/2", "webpageUrl" to "https://w.example"))))
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("mini program gh_1 p/2"))
        assertEquals("SUCCESS", status(call("shareVideo", mapOf("platform" to "Wechat", "title" to "v",
            "videoUrl" to "https://v.example"))))
        assertEquals("v\nhttps://v.example", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("SUCCESS", status(call("shareImage", mapOf("platform" to "Wechat", "shareImage" to "https://i.example/a.png"))))
        assertEquals("https://i.example/a.png", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))

        assertEquals("ERROR", status(call("auth", mapOf("platform" to "QQ"))))
        UMShareAPI.setSignedInUser(mapOf("uid" to "42"))
        assertEquals(mapOf("uid" to "42", "um_status" to "SUCCESS"), call("auth", mapOf("platform" to "QQ")).value)
    }
}
