/*
 * Sends a batch of log data to the configured endpoint as a signed HTTP POST and reports the
 * outcome. uploadRequestData resolves the URL, then sendRequestData serializes, compresses and
 * signs the body. It then opens the connection, writes the body, and reads the status code and
 * response text. The status updates DataManager's failure tracking before the caller's callback
 * runs, and failures after signing surface as a ClientException whose message comes from
 * handleException.
 */
package com.cloud.lts.report

import com.cloud.lts.UserConfig
import com.cloud.lts.bean.RequestBodyData
import com.cloud.lts.bean.SignRequest
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.exception.ClientException
import com.cloud.lts.util.ConfigHelper
import com.cloud.lts.util.ConvertUtil
import com.cloud.lts.util.DeviceUtil
import com.cloud.lts.util.log.CommonLog
import com.cloud.lts.util.log.ErrorLog
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

object LogReporter {
    private const val TAG = "LogReporter"


    /**
     * Runs synchronously, so it returns only after the callback has run or an exception was
     * thrown. A null or empty URL throws before any data is serialized; in the null case the
     * message reads "null is not a legal URL".
     */
    fun uploadRequestData(requestBodyData: RequestBodyData, userConfig: UserConfig,
                          response: (Int, String) -> Unit) {

        CommonLog.info(TAG, "report request start")
        val url = ConfigHelper.createUrl(userConfig)
        CommonLog.debug(TAG, "upload request url is $url")
        if (url.isNullOrEmpty()) {
            val illegalUrlString = "$url is not a legal URL"
            CommonLog.warning(TAG, illegalUrlString)
            throw ClientException(illegalUrlString)
        }

        sendRequestData(requestBodyData, userConfig, url, response)

        CommonLog.info(TAG, "report request end")
    }

    /**
     * 与服务器通信，包括请求头，请求体，结果处理
     *
     * @param requestData 请求体
     */
    private fun sendRequestData(
        requestData: RequestBodyData,
        config: UserConfig,
        url: String,
        netResponse: (Int, String) -> Unit
    ) {

        val originContent = ConvertUtil.convertReDataToByteArray(requestData)
        // The compressed bytes are both signed and sent, so the signature covers the body exactly
        // as written.
        val compressBody = try {
            // 压缩content
            ConvertUtil.compressContent(originContent)
        } catch (e: IOException) {
            val message = "compress Contents fail: ${e.message}"
            CommonLog.warning(TAG, message)
            throw ClientException(message)
        }

        // 请求签名
        val signRequest = try {
            ConfigHelper.getSignRequest(compressBody, config)

        } catch (e: ClientException) {
            // Signing sits outside the later try, so this failure is rethrown unchanged and
            // DataManager.requestFailed is not called for it.
            ErrorLog.signatureError(TAG)
            throw e
        }

        var rspMsg = ""
        try {
            val openConnection = initConnection(url, signRequest)
            writeData(openConnection, compressBody)
            var resultCode = -1
            try {
                // Reading the code waits for the server's reply. A null connection gives -1, which
                // is not HTTP_OK, so it counts as a failed request.
                resultCode = openConnection?.responseCode ?: -1
            } catch (e: Exception) {
                val s = "get responseCode fail: ${e.message}"
                CommonLog.warning(TAG, s)
                throw ClientException(s)
            }

            // For non-200 codes the error body is read, so the callback gets the server's error
            // text too.
            rspMsg = readResponse(openConnection, resultCode)
            CommonLog.debug(TAG, "RequestData final code: $resultCode  $rspMsg")

            // Only exactly 200 counts as success; for example, 201 or 204 still calls
            // requestFailed.
            if (resultCode != HttpURLConnection.HTTP_OK) {
                // 请求不成功处理
                DataManager.singleInstance.requestFailed()
            } else {
                // 请求成功处理
                DataManager.singleInstance.resetFailLocked()
            }

            netResponse(resultCode, rspMsg)


        } catch (e: Exception) {
            // Everything in the try ends up here, including an exception from the netResponse
            // callback: the failure is recorded and the exception is rewrapped, even if it is
            // already a ClientException.
            DataManager.singleInstance.requestFailed()
            throw ClientException(handleException(e, signRequest.headers))
        }
    }

    /**
     * Branches are checked in order, so IOException subclasses such as UnknownHostException match
     * their own case before the general IOException one. The message is also sent to ErrorLog with
     * code -1000.
     */
    private fun handleException(e: Exception, header: ConcurrentHashMap<String, String>): String {
        val errorMessage = when (e) {
            is SecurityException -> "No Permission：INTERNET."
            is SSLHandshakeException -> "SSL Handshake Exception : ${e.message}"
            is SSLPeerUnverifiedException -> "Certificate has not been verified,Request is restricted!"
            is ConnectException -> "Request failed，response message ${e.message}"
            is UnknownHostException -> "Invalid URL.No address associated with hostname ${e.message}"
            is IOException -> "post request IO Exception. + ${e.message}"
            is IllegalAccessException -> "IllegalAccess exception: + ${e.message}"
            is ClientException -> "${e.errorCode} | ${e.errorMessage}"
            else -> {
                "other exception: + ${e.message}"
            }
        }
        // 只记录请求头名称，不记录签名等取值
        CommonLog.debug(TAG, "request fail, request header: ${header.keys}")
        ErrorLog.networkErrorWithCode(errorMessage, (-1000).toString())
        return errorMessage
    }

    /**
     * 将数据写入服务器
     *
     * @param compressBody 待写的数据
     */
    private fun writeData(openConnection: HttpURLConnection?, compressBody: ByteArray) {
        var bufferedStream: OutputStream? = null
        var connectionStream: OutputStream? = null
        try {
            // With an empty body no output stream is opened, so the POST goes out without a body
            // and nothing needs closing.
            if (compressBody.isEmpty()) {
                CommonLog.debug(TAG, "report data is empty")
            } else {
                connectionStream = openConnection?.outputStream
                bufferedStream = BufferedOutputStream(connectionStream)
                bufferedStream.write(compressBody)
                bufferedStream.flush()
            }
        } catch (ex: IOException) {
           // The finally block still runs after this throw, so both streams are closed even when
           // the write fails.
           throw ClientException("write compressBody data error ${ex.message}")
        } finally {
            // The buffered wrapper is closed first so its buffer is flushed before the raw
            // connection stream is closed.
            StreamUtil.closeQuietly(bufferedStream)
            StreamUtil.closeQuietly(connectionStream)
        }
    }

    private fun readResponse(openConnection: HttpURLConnection?, resultCode: Int): String {
        var inputStream: InputStream? = null
        var rspOutputStream: ByteArrayOutputStream? = null
        var result = ""
        try {
            // HttpURLConnection throws from inputStream for error codes, so errorStream is used
            // instead. It may be null when the server sent no body, which yields an empty result.
            inputStream = if (resultCode == HttpURLConnection.HTTP_OK) {
                openConnection?.inputStream
            } else {
                openConnection?.errorStream
            }

            rspOutputStream = ByteArrayOutputStream()
            val bytes = ByteArray(1024)
            // Copies in 1 KB chunks until read returns -1. For example, a 2500-byte body could
            // take reads of 1024, 1024 and 452 bytes before being decoded as UTF-8.
            while (true) {
                val read = inputStream?.read(bytes)
                // 无可读流时也结束读取
                if (read == null || read == -1) {
                    result = rspOutputStream.toString("UTF-8")
                    break
                }
                rspOutputStream.write(bytes, 0, read)
            }

        } catch (e: IOException) {
            // result is only assigned when the loop ends normally, so a read error drops the
            // partial bytes and returns an empty string.
            CommonLog.warning(TAG, "readResponse stream read fail: ${e.message}")
        } finally {
            StreamUtil.closeQuietly(rspOutputStream)
            StreamUtil.closeQuietly(inputStream)
        }
        return result

    }


    /**
     * 填充连接信息
     *
     * @param signRequest 请求信息
     * @return HttpURLConnection or null
     */
    private fun initConnection(urlStr: String, signRequest: SignRequest): HttpURLConnection? {
        val url = URL(urlStr)
        var openConnection = url.openConnection() as? HttpURLConnection
        if (openConnection != null) {
            openConnection.requestMethod = "POST"
            openConnection.doOutput = true
            openConnection.doInput = true
            openConnection.useCaches = false
            // Connect and read timeouts are each 15 * 1000 = 15000 ms.
            openConnection.connectTimeout = 15 * 1000
            openConnection.readTimeout = 15 * 1000
            // openConnection添加的方式
            openConnection.setRequestProperty(
                    "Content-type",
                    "application/json; charset=UTF-8")
            openConnection.setRequestProperty("charset", "UTF-8")
            openConnection.setRequestProperty("User-Agent", userAgent())
        }

        configHttpsConnection(openConnection as HttpsURLConnection?)

        // 向open connection写请求头
        val requestHeader = signRequest.headers
        // Signed headers are applied after the defaults, so one with the same name replaces the
        // value set above. All headers must be set before connect() runs.
        for ((key, value) in requestHeader.entries) {
            openConnection?.setRequestProperty(key, value)
        }

        openConnection?.connect()
        return openConnection
    }

    /**
     * Any failure while installing ConfigHelper's socket factory or hostname verifier becomes a
     * ClientException, which the caller's outer catch records as a request failure.
     */
    private fun configHttpsConnection(connection: HttpsURLConnection?) {
        try {
            connection?.sslSocketFactory = ConfigHelper.socketFactory
            connection?.hostnameVerifier = ConfigHelper.hostnameVerifier
        } catch (e: Exception) {
            throw ClientException("ssl socket factory set error : ${e.localizedMessage}")
        }
    }

    private fun userAgent(): String {
        return DeviceUtil.buildDeviceInfo()
    }
}
