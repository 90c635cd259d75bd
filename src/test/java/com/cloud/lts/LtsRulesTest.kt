/*
 * Tests the rules under the SDK's jobs: which configs, labels and contents are accepted, and how
 * preference files are found and deleted. It checks that the threshold counts per group and
 * stream, and how requests are signed and rows become gzipped JSON bodies. It also covers how the
 * failure lock backs off and how failed rows are restored. Most tests call the SDK's helpers
 * directly. The threshold and restore tests go through LTSSDK, drain the background threads and
 * read the cached rows and the endpoint.
 */
package com.cloud.lts

import android.app.QueuedWork
import com.cloud.lts.bean.Content
import com.cloud.lts.bean.DatabaseBean
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.exception.ClientException
import com.cloud.lts.util.ConfigHelper
import com.cloud.lts.util.ConvertUtil
import com.cloud.lts.util.PolicyUtil
import com.cloud.lts.util.SharedPreUtils
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The rules that the log-reporting jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class LtsRulesTest : LtsTestBase() {

    /**
     * Builds a config that passes every check, lets block change one setting and returns the
     * check's result; failing cases log their error, which logged then finds.
     */
    private fun legal(build: UserConfig.Builder.() -> Unit): Boolean {
        val builder = UserConfig.Builder().setProjectId(PROJECT).setAccessKey(ACCESS_KEY).setSecretKey("s")
            .setRegion("cn-north-4").setGroupId(GROUP).setStreamId(STREAM).setCacheThreshold(30).setTimeInterval(1)
        return PolicyUtil.isUserConfigLegal(builder.apply(build).build())
    }

    @Test
    fun configChecks() {
        // 1000 is the highest threshold accepted, 1800 is accepted as the interval, and an http
        // url with a port and a path matches the url pattern.
        assertTrue(legal { setCacheThreshold(1000).setTimeInterval(1800).setUrlHost("http://127.0.0.1:8080/a") })
        // 1001 is one above the threshold range; an interval of 0 is refused too.
        assertFalse(legal { setCacheThreshold(1001) })
        assertFalse(legal { setTimeInterval(0) })
        // The region must be one of Const.regions.
        assertFalse(legal { setRegion("mars-1") })
        assertTrue(logged("LTS.0009|Unsupported region."))
        // A query string breaks the url pattern.
        assertFalse(legal { setUrlHost("https://host/path?query=1") })
        assertTrue(logged("LTS.0006|user config's url doesn't match pattern."))
        assertFalse(legal { setStreamId("") })
        assertTrue(logged("LTS.0002|logStreamId is invalid."))
        // 129 characters is one over the 128 limit.
        assertFalse(legal { setProjectId("p".repeat(129)) })
        assertTrue(logged("LTS.0003|The length of projectId exceeds the maximum value of 128"))
        // A subclass of the config is refused.
        assertFalse(PolicyUtil.isUserConfigLegal(object : UserConfig(region = "cn-north-4") {}))

        // Without a url host the config is still legal, and the host is built from the region.
        val noHost = config().let { UserConfig(it.accessKey, it.accessKeySecret, region = "cn-east-3", projectId = PROJECT,
            logGroupId = GROUP, logStreamId = STREAM, cacheThreshold = 30) }
        assertTrue(PolicyUtil.isUserConfigLegal(noHost))
        assertTrue(noHost.realUrlHost.startsWith("https://lts-access.cn-east-3."))
    }

    @Test
    fun labelAndContentChecks() {
        // 51 labels are refused; null labels become an empty map.
        assertNull(PolicyUtil.ensureLabelLegal(HashMap((1..51).associate { "k$it" to it })))
        assertEquals(0, PolicyUtil.ensureLabelLegal<Any>(null)!!.size)
        // Empty arrays and maps, a map of 301 keys, and a value that is not a string, map or array
        // are all refused.
        assertNull(PolicyUtil.ensureContentsLegal(arrayOf<HashMap<String, Any>>()))
        assertNull(PolicyUtil.ensureContentsLegal(hashMapOf<String, Any>()))
        assertNull(PolicyUtil.ensureContentsLegal(HashMap((1..301).associate { "k$it" to it })))
        assertNull(PolicyUtil.ensureContentsLegal(42))
        // Empty maps in an array are dropped, leaving 1 content.
        assertEquals(1, PolicyUtil.ensureContentsLegal(arrayOf(hashMapOf<String, Any>(), hashMapOf<String, Any>("a" to 1)))!!.size)
        // A 40000-character string is cut to 30 * 1024 = 30720 characters.
        assertEquals(30 * 1024, (PolicyUtil.ensureContentsLegal("x".repeat(40000))!![0] as String).length)

        // A label key must start with a letter, so nothing of this call is cached.
        val sdk = start(config())
        // '1env' drops this call's 3 rows and 'env_1' keeps its 2; the NaN map then leaves 2 more,
        // so 4 rows in all.
        sdk.cacheLogs(hashMapOf("1env" to "x"), contents(3))
        sdk.cacheLogs(hashMapOf("env_1" to "x"), contents(2))
        // A content that can't be written as JSON is skipped; the others of its call are cached.
        sdk.cacheLogs<Any>(null, arrayOf(hashMapOf("a" to 1), hashMapOf("v" to Double.NaN), hashMapOf("b" to 2)))
        drain()
        assertEquals(4, cachedRows().size)
        assertTrue(logged("LTS.0006|1env doesn't match pattern."))
    }

    @Test
    fun preferenceFilesAreFoundByTheNameTheyWereStoredUnder() {
        // The sign cache keeps a day's keys in a file of that day and deletes it when the day changes.
        SharedPreUtils.putString(app, "20261216", "k", "v")
        // apply() writes in the background; waitToFinish waits for it so the file has a size on
        // disk.
        QueuedWork.waitToFinish()
        assertTrue(SharedPreUtils.getSpFileSize(app, "20261216") > 0)
        // After the delete, the size reads 0 and the file reads as empty.
        assertTrue(SharedPreUtils.deleteSpFile(app, "20261216"))
        assertEquals(0L, SharedPreUtils.getSpFileSize(app, "20261216"))
        assertTrue(SharedPreUtils.getAll(app, "20261216").isEmpty())
    }

    @Test
    fun thresholdCountsRowsOfItsOwnGroupAndStream() {
        // Both SDKs share the database but count separately. 20 + 20 = 40 rows stay cached, since
        // neither stream has 30.
        val sdkA = start(config(stream = "streamA"))
        val sdkB = start(config(stream = "streamB"))
        sdkA.cacheLogs<Any>(null, contents(20))
        sdkB.cacheLogs<Any>(null, contents(20))
        drain()
        assertEquals(40, cachedRows().size)
        // 10 more for streamA make 30, so only streamA's rows are sent and streamB's 20 remain.
        sdkA.cacheLogs<Any>(null, contents(10))
        drain()
        assertEquals(30, received("streamA").size)
        assertEquals(20, cachedRows().size)
        assertTrue(cachedRows().all { it.streamId == "streamB" })

        // A send less than a second after the last one waits for the timer.
        DataManager.singleInstance.globalInfo.lastSendTimestamp = System.currentTimeMillis()
        // streamB reaches 30, yet the send-interval check fits because the last send was under
        // 1000 ms ago, so all 30 stay cached.
        sdkB.cacheLogs<Any>(null, contents(10))
        drain()
        assertEquals(30, cachedRows().size)
        assertTrue(received("streamB").isEmpty())
    }

    /**
     * Two lowercase hex digits per byte; a negative byte prints as its unsigned value, so -100
     * gives 9c.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * HMAC-SHA256 of data under key, used to recompute the signature by hand.
     */
    private fun hmac(key: ByteArray, data: ByteArray) =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    @Test
    fun signedHeaders() {
        // The signed body is the gzipped one, so its hash is taken after compression.
        val body = ConvertUtil.compressContent("""{"logs":[]}""".toByteArray())
        val request = ConfigHelper.getSignRequest(body, config())
        val date = request.headers["X-Sdk-Date"]!!
        // The first 8 characters of X-Sdk-Date give the day; the scope joins it with the region
        // and lts.
        val day = date.substring(0, 8)
        val scope = "$day/cn-north-4/lts"
        // The signing key: HKDF-SHA256 of the secret key, salted with the access key, for the scope.
        val prk = hmac(ACCESS_KEY.toByteArray(), "secret-key".toByteArray())
        // The expand step for one 32-byte block: HMAC of the scope followed by byte 1. Its hex
        // string, not its raw bytes, becomes the signing key below.
        val derived = hex(hmac(prk, scope.toByteArray() + 1))
        // The canonical request lines are the method, the path ending in a slash, an empty query,
        // and the lowercase headers with their values. They end with the signed header names and
        // the hex SHA-256 of the body.
        val canonical = listOf("POST", "/v3/$PROJECT/lts/groups/$GROUP/streams/$STREAM/logs/", "",
            "content-type:application/json\nx-sdk-date:$date\n", "content-type;x-sdk-date",
            hex(MessageDigest.getInstance("SHA-256").digest(body))).joinToString("\n")
        // The string to sign is the algorithm name, the day, the scope and the hex SHA-256 of the
        // canonical request.
        val toSign = listOf("V11-HMAC-SHA256", day, scope,
            hex(MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray()))).joinToString("\n")
        val signature = hex(hmac(derived.toByteArray(), toSign.toByteArray()))
        assertEquals("V11-HMAC-SHA256 Credential=$ACCESS_KEY/$scope, SignedHeaders=content-type;x-sdk-date, Signature=$signature",
            request.headers["Authorization"])
        assertEquals("gzip", request.headers["Content-Encoding"])
        // The request id is 32 characters long.
        assertEquals(32, request.headers["Lts-Sdk-Request-Id"]!!.length)

        // An empty body is refused with ClientException code LTS.0201 instead of being signed.
        val empty = runCatching { ConfigHelper.getSignRequest(ByteArray(0), config()) }.exceptionOrNull() as ClientException
        assertEquals("LTS.0201", empty.errorCode)
    }

    @Test
    fun bodyConversion() {
        // Builds a stored row with the given labels JSON, content and client time.
        fun bean(labels: String, content: String, time: Long?) =
            DatabaseBean(labels, PROJECT, GROUP, STREAM, Content(content), 0).apply { this.time = time }
        // Rows are grouped by their labels: the two env a rows with a time form one request and
        // env b another. The env a row without a time is dropped, giving 2 requests.
        val requests = ConvertUtil.convertDataToRequestList(listOf(
            bean("""{"env":"a"}""", """{"message":"m1","level":3}""", 11),
            bean("""{"env":"b"}""", "plain", 12),
            bean("""{"env":"a"}""", """{"message":"m2"}""", 13),
            bean("""{"env":"a"}""", """{"message":"dropped"}""", null)))
        assertEquals(2, requests.size)
        val a = requests.single { it.labels["env"] == "a" }
        // Contents keep row order, and each row's time becomes __client_time__, here 13 for m2.
        assertEquals(listOf("m1", "m2"), a.logItems!![0].contents.map { it["message"] })
        assertEquals(13L, a.logItems!![0].contents[1]["__client_time__"])
        // Plain text that is not JSON goes under content.
        assertEquals("plain", requests.single { it.labels["env"] == "b" }.logItems!![0].contents[0]["content"])

        // The body JSON has labels at the top, and its logs carry no groupId.
        val zipped = ConvertUtil.compressContent(ConvertUtil.convertReDataToByteArray(a))
        val json = JsonParser.parseString(GZIPInputStream(ByteArrayInputStream(zipped)).readBytes().decodeToString()).asJsonObject
        assertEquals("a", json.getAsJsonObject("labels").get("env").asString)
        assertFalse(json.getAsJsonArray("logs")[0].asJsonObject.has("groupId"))
        // Bytes 5 and -100 become 05 and 9c.
        assertEquals("059c", ConvertUtil.toHex(byteArrayOf(5, -100)))
    }

    @Test
    fun lockBackOffDoublesUpTo32Minutes() {
        val dataManager = DataManager.singleInstance
        // Each of seven rounds of 10 failures locks; the lock minutes double from 1 and stop at
        // 32: 1, 2, 4, 8, 16, 32, 32.
        repeat(7) {
            repeat(10) { dataManager.requestFailed() }
            assertTrue(dataManager.isRequestLocked)
            // resetRequestFail lifts the lock but keeps the back-off step.
            dataManager.resetRequestFail()
        }
        val locks = org.robolectric.shadows.ShadowLog.getLogs().map { it.msg }.filter { it.contains("Request locked") }
        assertEquals(listOf(1, 2, 4, 8, 16, 32, 32).map { "DataManager => Request locked $it minutes." }, locks)
        // resetFailLocked takes the back-off back to 1 minute.
        dataManager.resetFailLocked()
        repeat(10) { dataManager.requestFailed() }
        assertTrue(logged("Request locked 1 minutes."))
    }

    @Test
    fun failedRowsAreRestoredWithTheirTime() {
        val before = System.currentTimeMillis()
        // The wrong key fails. The restored row keeps the time it was made, between before and
        // now, and its JSON content, and response code LTS.0401 is logged.
        start(config(accessKey = "wrong-key")).reportLogs<Any>(null, hashMapOf("message" to "kept"))
        drain()
        val row = cachedRows().single()
        assertTrue(row.time!! in before..System.currentTimeMillis())
        assertEquals("kept", JsonParser.parseString(row.content!!.content).asJsonObject.get("message").asString)
        assertTrue(logged("response code=LTS.0401"))

        // A plain http host can't be sent to; the rows stay.
        val http = config().let { UserConfig(it.accessKey, it.accessKeySecret, 30, true, false, GROUP, STREAM, PROJECT,
            "cn-north-4", 1800, endpoint.url().replace("https", "http")) }
        // The second row is kept too: 2 cached, nothing received.
        start(http).reportLogs<Any>(null, "over http")
        drain()
        assertEquals(2, cachedRows().size)
        assertTrue(received().isEmpty())

        // The right key sends the restored rows on the next report of the cache.
        start(config(launch = true))
        // With the right key and launch reporting on, creating an activity reports both cached
        // rows. The map row has the message kept; the plain text row has none, so it reads as
        // null.
        org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup()
        drain()
        assertEquals(listOf("kept", null), received().map { it.get("message")?.asString })
        assertEquals(0, cachedRows().size)
    }
}
