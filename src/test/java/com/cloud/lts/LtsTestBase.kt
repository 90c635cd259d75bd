package com.cloud.lts

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.cloud.lts.bean.DatabaseBean
import com.cloud.lts.database.DatabaseUtil
import com.cloud.lts.database.LogDatabase
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.util.thread.LTSThreadPool
import endpoint.LtsEndpoint
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Starts the local LTS endpoint and resets the SDK's process-wide state for each test. */
abstract class LtsTestBase {
    protected lateinit var app: Application
    protected lateinit var endpoint: LtsEndpoint

    @Before
    fun startEndpoint() {
        app = RuntimeEnvironment.getApplication()
        // A device grants this normal permission of the manifest at install.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
        endpoint = LtsEndpoint(System.getProperty("lts.keystore"), "changeit", ACCESS_KEY)
        DataManager.singleInstance.resetRequestFail()
        DataManager.singleInstance.resetFailLocked()
        DataManager.singleInstance.globalInfo.lastSendTimestamp = 0L
        LTSSDK.setLogLevel(Log.DEBUG, "LTSSDK")
        ShadowLog.clear()
    }

    @After
    fun stopEndpoint() {
        drain()
        endpoint.stop()
        // Each test is an app process of its own: its SDKs hear no later test's lifecycle.
        started.forEach { EventBus.getDefault().unregister(it) }
        LogDatabase::class.java.getDeclaredField("database").run {
            isAccessible = true
            (get(null) as LogDatabase?)?.close()
            set(null, null)
        }
    }

    private val started = mutableListOf<LTSSDK>()

    /** Starts an SDK as the app does. */
    protected fun <S : LTSSDK> start(sdk: S): S = sdk.also { started += it }

    protected fun start(config: UserConfig) = start(LTSSDK(app, config))

    protected fun config(
        stream: String = STREAM,
        threshold: Long = 30,
        interval: Long = 1800,
        accessKey: String = ACCESS_KEY,
        launch: Boolean = false,
        background: Boolean = true
    ) = UserConfig.Builder()
        .setProjectId(PROJECT).setAccessKey(accessKey).setSecretKey("secret-key")
        .setRegion("cn-north-4").setGroupId(GROUP).setStreamId(stream)
        .setCacheThreshold(threshold).setTimeInterval(interval)
        .setIsReportLaunch(launch).setIsReportBackground(background)
        .setUrlHost(endpoint.url()).build()

    /** Waits until the cache and report threads have run what they were handed. */
    protected fun drain() {
        repeat(2) {
            for (thread in listOf(LTSThreadPool.defaultMessageThread, LTSThreadPool.getCacheThread(), LTSThreadPool.getReportThread())) {
                val done = CountDownLatch(1)
                thread.prepareExecute { done.countDown() }
                done.await(30, TimeUnit.SECONDS)
            }
        }
    }

    protected fun cachedRows(): List<DatabaseBean> = DatabaseUtil.dataDao.queryAllLog()

    protected fun received(stream: String = STREAM) = endpoint.received(GROUP, stream)

    protected fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    protected fun contents(count: Int, prefix: String = "log") =
        Array(count) { hashMapOf<String, Any>("message" to "$prefix $it") }

    companion object {
        const val ACCESS_KEY = "test-access-key"
        const val PROJECT = "project1"
        const val GROUP = "group1"
        const val STREAM = "stream1"
    }
}
