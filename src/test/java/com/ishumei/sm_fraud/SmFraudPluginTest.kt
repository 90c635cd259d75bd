package com.ishumei.sm_fraud

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmFraudPluginTest {
    private lateinit var engine: FlutterEngine

    @Before
    fun attach() {
        engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.attach(SmFraudPlugin(), null)
    }

    /** Waits for the SDK's callback thread, then runs the main looper until Dart got count calls. */
    private fun awaitToDart(count: Int, millis: Long = 5000): List<String> {
        val deadline = System.currentTimeMillis() + millis
        while (engine.sentToDart().size < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return engine.sentToDart()
    }

    @Test
    fun methodsAnswerAndCreateSendsTheServerIdBack() {
        assertEquals("Android 15", engine.call("sm_fraud", "getPlatformVersion", null).value)
        assertEquals("3.0.0", engine.call("sm_fraud", "getSDKVersion", null).value)

        val create = engine.call("sm_fraud", "create", mapOf("organization" to "org1", "appId" to "app1",
            "useHttps" to true, "notCollect" to listOf("imei", "imei")))
        assertEquals(true, create.value)
        val deviceId = engine.call("sm_fraud", "getDeviceId", null).value as String
        assertEquals(40, deviceId.length)
        assertEquals(listOf("sm_fraud: onSuccess {serverId=$deviceId}"), awaitToDart(1))

        assertEquals("notImplemented", engine.call("sm_fraud", "unknown", null).status)
    }

    @Test
    fun createWithoutOrganizationFailsAndWrongFlagTypeIsAnError() {
        assertEquals(false, engine.call("sm_fraud", "create", mapOf("appId" to "app1")).value)
        assertEquals(listOf("sm_fraud: onError {errorCode=-1}"), awaitToDart(1))

        val wrongFlag = engine.call("sm_fraud", "create", mapOf("organization" to "org1", "cloudConf" to "yes"))
        assertEquals("error", wrongFlag.status)
        assertEquals(1, awaitToDart(2, 300).size)
    }
}
