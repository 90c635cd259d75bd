/*
 * Tests each job of the log-reporting SDK through LTSSDK: start-up, config refusal, sending by
 * threshold, timer and lifecycle, clearing, log levels, failure locking and the deprecated
 * com.cloud entry points. Each test starts SDKs with start and config from LtsTestBase and waits
 * for background work with drain. It then reads the local endpoint's received logs and the cached
 * database rows. The report timer lives in LTSSDK's companion, so the timer test ends by starting
 * an 1800-second timer again.
 */
package com.cloud.lts

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.cloud.lts.database.DatabaseUtil
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.util.log.HiLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One test for each job of the log-reporting SDK, through LTSSDK as an app uses it. */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class LtsJobsTest : LtsTestBase() {

    @Test
    fun startOpensDatabaseStoresFirstRunAndRenamesOldDatabase() {
        // An empty file under the old database name is enough for start to rename it away.
        val old = app.getDatabasePath("huawei_user_log.db")
        old.parentFile!!.mkdirs()
        old.writeText("")
        start(config())
        drain()
        assertFalse(old.exists())
        assertTrue(app.getDatabasePath("lts_logs.db").exists())
        // A second start opens no second database.
        val dao = DatabaseUtil.dataDao
        start(config())
        assertSame(dao, DatabaseUtil.dataDao)
        // Start also writes the first run time and the app version to a preference file named
        // after the package.
        val prefs = app.getSharedPreferences("openness_global_v2_${app.packageName}", Context.MODE_PRIVATE)
        assertTrue(prefs.getString("firstRunTime", "")!!.isNotEmpty())
        assertTrue(prefs.contains("app_ver"))
    }

    @Test
    fun badConfigLeavesTheSdkUnstarted() {
        // 29 is one below the allowed 30..1000, so the check logs the threshold error and
        // LTS.0007, and the SDK stays unstarted.
        val sdk = start(config(threshold = 29))
        assertTrue(logged("LTS.0004|The value of CacheThreshold must be between 30 and 1000"))
        assertTrue(logged("LTS.0007|"))
        // An unstarted SDK takes the call but only logs LTS.0100.
        sdk.cacheLogs(hashMapOf("env" to "test"), "a log")
        assertTrue(logged("LTS.0100|The LTSSDK is not initialized."))
    }

    @Test
    fun cachedLogsAreSentOnceTheThresholdIsReached() {
        val sdk = start(config(threshold = 30))
        // 29 rows stay under the threshold of 30, so nothing is sent.
        sdk.cacheLogs(hashMapOf("env" to "test"), contents(29))
        drain()
        assertEquals(29, cachedRows().size)
        assertTrue(received().isEmpty())

        // The 30th row reaches the threshold: all 30 go out and the table empties. The first log
        // carries the call's labels, and every log carries a client time.
        sdk.cacheLogs(hashMapOf("env" to "test"), hashMapOf("message" to "last"))
        drain()
        assertEquals(0, cachedRows().size)
        val logs = received()
        assertEquals(30, logs.size)
        assertEquals("test", logs[0].getAsJsonObject("labels").get("env").asString)
        assertTrue(logs.any { it.get("message").asString == "last" })
        assertTrue(logs.all { it.get("__client_time__").asLong > 0 })
    }

    @Test
    fun reportedLogsGoAtOnceAndFailedOnesAreCached() {
        // A plain string is sent as the log's content field.
        start(config()).reportLogs(hashMapOf("env" to "test"), "plain text log")
        drain()
        assertEquals("plain text log", received().single().get("content").asString)

        // A wrong key makes the send fail: both rows are cached and the endpoint still holds only
        // the first log. Null labels are accepted as empty.
        start(config(accessKey = "wrong-key")).reportLogs<Any>(null, contents(2))
        drain()
        assertEquals(1, received().size)
        assertEquals(2, cachedRows().size)
    }

    @Test
    fun timerSendsCachedLogsEveryInterval() {
        // Starting with 1800 and then 1 makes isNeedRefresh replace the timer. The 3 rows are
        // under the threshold, so only the timer can send them, polled for up to 10 seconds.
        start(config(interval = 1800))
        val sdk = start(config(interval = 1))
        sdk.cacheLogs<Any>(null, contents(3))
        val deadline = System.currentTimeMillis() + 10_000
        while (received().size < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        assertEquals(3, received().size)
        // A new SDK with the same interval hands its config to the running timer.
        val other = start(config(stream = "stream2", interval = 1))
        other.cacheLogs<Any>(null, contents(2))
        while (received("stream2").size < 2 && System.currentTimeMillis() < deadline + 5_000) {
            Thread.sleep(100)
        }
        assertEquals(2, received("stream2").size)
        // Leaves an 1800-second timer running, because the timer outlives this test.
        start(config(interval = 1800))
    }

    @Test
    fun launchAndBackgroundSendTheCachedLogs() {
        val sdk = start(config(launch = true, background = true))
        sdk.cacheLogs<Any>(null, contents(3))
        drain()
        // Creating the activity is the app launch; with isReportLaunch on, the 3 cached rows are
        // sent.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        drain()
        assertEquals(3, received().size)

        sdk.cacheLogs<Any>(null, contents(2))
        drain()
        assertEquals(2, cachedRows().size)
        // Entering the background sends the other 2 rows: 5 received, none cached.
        activity.pause().stop()
        drain()
        assertEquals(5, received().size)
        assertEquals(0, cachedRows().size)
    }

    @Test
    fun clearDeletesEveryCachedLog() {
        val sdk = start(config())
        sdk.cacheLogs<Any>(null, contents(5))
        drain()
        assertEquals(5, cachedRows().size)
        sdk.clearCachedLogs()
        drain()
        assertEquals(0, cachedRows().size)
    }

    @Test
    fun logLevel1000TurnsLoggingOff() {
        // At 1000 the null-config error is not logged; at WARN it is.
        LTSSDK.setLogLevel(1000)
        LTSSDK(app, null)
        assertFalse(logged("LTS.0001"))
        LTSSDK.setLogLevel(Log.WARN)
        LTSSDK(app, null)
        assertTrue(logged("LTS.0001|userConfig is null."))
        // A '%' in an info message is written as it is.
        LTSSDK.setLogLevel(Log.INFO)
        HiLog.i("Test", "sent 100%")
        assertTrue(logged("Test => sent 100%"))
    }

    @Test
    fun failedSendsRestoreRowsAndLockAfterTenFailures() {
        // Each failed report restores its row, and the tenth failure locks requests for one
        // minute.
        val sdk = start(config(accessKey = "wrong-key"))
        repeat(10) {
            sdk.reportLogs<Any>(null, "attempt $it")
            drain()
        }
        assertEquals(10, cachedRows().size)
        assertTrue(DataManager.singleInstance.isRequestLocked)
        assertTrue(logged("Request locked 1 minutes."))

        // While locked nothing is sent, even with the right key.
        start(config()).reportLogs<Any>(null, "while locked")
        drain()
        assertTrue(received().isEmpty())
        assertEquals(11, cachedRows().size)

        // resetRequestFail lifts the lock; then having no active network keeps the next row cached
        // too, making 12 rows.
        DataManager.singleInstance.resetRequestFail()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start(config()).reportLogs<Any>(null, "no network")
        drain()
        assertTrue(received().isEmpty())
        assertEquals(12, cachedRows().size)
    }

    @Test
    fun deprecatedEntryPointsDoTheSame() {
        // The com.cloud classes take the same settings. 30 logs meet the threshold of 30, so all
        // are sent with their labels.
        val config = com.cloud.UserConfig.Builder()
            .setProjectId(PROJECT).setAccessKey(ACCESS_KEY).setSecretKey("secret-key").setRegion("cn-north-4")
            .setGroupId(GROUP).setStreamId(STREAM).setCacheThreshold(30).setTimeInterval(1800)
            .setUrlHost(endpoint.url()).build()
        com.cloud.LTSSDK.setLogLevel(Log.DEBUG)
        val sdk = start(com.cloud.LTSSDK(app, config))
        sdk.cacheLogs(hashMapOf("env" to "old"), contents(30))
        drain()
        assertEquals(30, received().size)
        assertEquals("old", received()[0].getAsJsonObject("labels").get("env").asString)
    }
}
