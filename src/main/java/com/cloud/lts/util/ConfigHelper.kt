/*
 * Builds signed POST requests for the log upload endpoint and supplies TLS settings for HTTPS
 * connections. getSignRequest takes the URL from createUrl, keeps only its path, and fills the
 * gzip body, credentials, region and headers. SignUtil.sign runs last, so it sees the final
 * headers and body. socketFactory and hostnameVerifier are created once, on first use, while
 * initSsl installs a fresh equivalent context as the process-wide default for HttpsURLConnection.
 */
package com.cloud.lts.util

import com.cloud.lts.UserConfig
import com.cloud.lts.bean.SignRequest
import com.cloud.lts.dataConst.HttpMethodName
import com.cloud.lts.util.log.CommonLog
import com.cloud.lts.util.sign.SignUtil
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import kotlin.LazyThreadSafetyMode

object ConfigHelper {
   private const val TAG = "ConfigHelper"
    // uses the system default trust store
    val socketFactory: SSLSocketFactory by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        SSLContext.getInstance("SSL").apply {
            serverSessionContext.sessionTimeout = 0
            init(null, null, null)
        }.socketFactory
    }

    val hostnameVerifier: HostnameVerifier by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        HttpsURLConnection.getDefaultHostnameVerifier()
    }

    fun getSignRequest(compressBody: ByteArray, userConfig: UserConfig): SignRequest {
        val fullUrl: String = createUrl(userConfig)
        val req = SignRequest()
        req.setMethod(HttpMethodName.POST.name)
        req.accessKey = userConfig.accessKey
        req.secretKey = userConfig.accessKeySecret

        // Only the path goes into the request, without scheme, host or query. A host string
        // without a protocol makes URL throw MalformedURLException, which is not caught here.
        req.urlPath = URL(fullUrl).path
        req.region = userConfig.region
        req.body = compressBody
        req.headers["Content-Encoding"] = "gzip"
        req.headers["content-type"] = "application/json"
        req.headers["X-Sdk-Date"] = SignUtil.xSdkDate
        req.headers["X-Access-Type"] = "terminal"
        // Each request gets a fresh 32-character hex id.
        req.headers["Lts-Sdk-Request-Id"] = DeviceUtil.generateUUIDNoDelimiter()
        SignUtil.sign(req)
        return req
    }

    /**
     * Ensures the host ends with a slash before appending the path. For example, projectId "p",
     * logGroupId "g" and logStreamId "s" produce the suffix "v3/p/lts/groups/g/streams/s/logs".
     */
    fun createUrl(userConfig: UserConfig): String {
        var host = userConfig.realUrlHost
        if (!host.endsWith("/")) host = StringUtil.combine(host, "/")
        CommonLog.debug(TAG, "createUrl: combine host: $host")

        val postfixUrl = listOf(
            "v3",
            userConfig.projectId,
            "lts",
            "groups",
            userConfig.logGroupId,
            "streams",
            userConfig.logStreamId,
            "logs"
        ).joinToString("/")
        return StringUtil.combine(host, postfixUrl)
    }



    /**
     * Changes the defaults for every HttpsURLConnection created afterwards in the process, not
     * only this SDK's connections. It builds its own SSLContext rather than reusing socketFactory.
     */
    fun initSsl() {
        val hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

        // uses the system default trust store
        val ctx = SSLContext.getInstance("SSL").apply {
            serverSessionContext.sessionTimeout = 0
            init(null, null, null)
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier)
    }
}
