/*
 * Turns stored log records into request bodies and supplies hex, SHA-256 and HMAC-SHA256 helpers.
 * convertDataToRequestList filters the records and groups them by their labels string. It then
 * splits each group into batches whose raw content stays within about 1 MiB. buildRequestBodyData,
 * buildReqContent and buildLogItem turn each batch into a RequestBodyData.
 * convertReDataToByteArray serializes one body to UTF-8 JSON, and compressContent gzips it for
 * sending.
 */
package com.cloud.lts.util

import com.cloud.lts.bean.DatabaseBean
import com.cloud.lts.bean.LogItem
import com.cloud.lts.bean.RequestBodyData
import com.cloud.lts.exception.ClientException
import com.cloud.lts.util.log.CommonLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.security.Key
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.InvalidKeyException
import java.util.zip.GZIPOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * convert data util
 */
object ConvertUtil {
    private const val TAG = "ConvertUtil"
    /**
     * A budget of 1024 * 1024 bytes, counted over the raw content bytes of the events only, not
     * over the JSON or the gzip output.
     */
    private const val MAX_REQUEST_BODY = 1048576

    /**
     * toHexString sign-extends bytes, so negative bytes are cut to their last two characters and
     * short values are zero-padded. For example, byte -1 gives "ffffffff", which becomes "ff".
     * Byte 10 gives "a", which becomes "0a".
     */
    fun toHex(data: ByteArray): String {
        val sb = StringBuilder(data.size * 2)

        for (b in data) {
            var hex = Integer.toHexString(b.toInt())
            when {
                hex.length == 1 -> sb.append("0")
                hex.length == 8 -> { hex = hex.substring(6) }
            }
            sb.append(hex)
        }

        return sb.toString().lowercase()
    }

    fun sha256(data: ByteArray): ByteArray {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(data)
            md.digest()
        } catch (e: NoSuchAlgorithmException) {
            // A missing algorithm becomes an unchecked exception, so callers do not have to handle
            // a checked one.
            throw IllegalStateException("The SHA-256 algorithm is unavailable.")
        }
    }

    fun sha256(text: String): ByteArray {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(text.toByteArray(Charset.forName("UTF-8")))
            md.digest()
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException("The SHA-256 algorithm is unavailable.")
        }
    }

    /**
     * A null key makes SecretKeySpec throw IllegalArgumentException, which is not caught and
     * reaches the caller.
     */
    fun hmac(key: ByteArray?, data: String): ByteArray {
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey: Key = SecretKeySpec(key, "HmacSHA256")
            mac.init(secretKey)
            mac.doFinal(data.toByteArray(Charset.forName("UTF-8")))
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException("The HmacSHA256 algorithm is unavailable.")
        } catch (e: InvalidKeyException) {
            throw IllegalStateException("The HmacSHA256 algorithm is unavailable.")
        }
    }


    /**
     * Masking with 0xFF avoids sign extension, and each byte is padded to two digits. For example,
     * bytes 0x0a and 0xff give "[0a ff]".
     */
    fun bytes2hex(bytes: ByteArray): String {
        val sb = StringBuilder()
        sb.append("[")
        for (aByte in bytes) {
            var hex = Integer.toHexString(aByte.toInt() and 0xFF)
            if (hex.length == 1) {
                hex = '0' + hex
            }
            sb.append(hex).append(" ")
        }
        // Drops the trailing space left by the loop; an empty array gives "[]".
        if (bytes.isNotEmpty()) {
            sb.delete(sb.length - 1, sb.length)
        }
        sb.append("]")
        return sb.toString()
    }


    fun convertReDataToByteArray(requestBodyData: RequestBodyData): ByteArray {
        val logJson: String = JsonHelper.toJson(requestBodyData)
        CommonLog.debug(TAG, "RequestBodyDataToJson : $logJson")
        return convertBodyByteArray(logJson)
    }

    fun convertBodyByteArray(logJson: String): ByteArray {
        CommonLog.debug(TAG, "convertBodyByteArray logJson:  $logJson")
        return logJson.toByteArray(Charset.forName("UTF-8"))
    }

    /**
     * The use block closes the gzip stream, which writes the gzip trailer before out.toByteArray
     * runs. Reading out inside the block would give truncated gzip data.
     */
    @JvmStatic
    fun compressContent(bytes: ByteArray?): ByteArray {
        val out = ByteArrayOutputStream(1024)
        try {
            GZIPOutputStream(out).use { gzipOut -> gzipOut.write(bytes) }
        } catch (e: IOException) {
            throw ClientException("compress error..", e)
        }
        return out.toByteArray()
    }

    /**
     * convert database records to request list
     * @param logList log list
     */
    fun convertDataToRequestList(logList: List<DatabaseBean>): List<RequestBodyData> {
        // Records are grouped by the exact text of their labels string. Because a HashMap is used,
        // the order of the groups in the result is not defined.
        val groupedMap: HashMap<String, MutableList<DatabaseBean>> = HashMap()

        CommonLog.debug(TAG, "convert records to Request Objects start, records length : ${logList.size}")
        for (ele in logList) {
            // Skips records that have no content, no time, or a time below 1. This makes the later
            // content!! safe.
            if (ele.content == null || ele.time == null || ele.time!! < 1L) continue

            var tempList = groupedMap[ele.labels]
            if (tempList == null) {
                tempList = ArrayList()
                groupedMap[ele.labels] = tempList
            }
            tempList.add(ele)
        }

        val requestList: MutableList<RequestBodyData> = ArrayList()
        for ((labels, events) in groupedMap) {
            var currentRequestBytes = 0
            var tempList: MutableList<DatabaseBean> = ArrayList()

            for (event in events) {
                //byte size of a single event's content
                val eventSize = event.content!!.content.toByteArray().size

                //reach single request max size
                if (currentRequestBytes + eventSize > MAX_REQUEST_BODY) {
                    val requestBodyData = buildRequestBodyData(tempList, labels)
                    if (requestBodyData != null) requestList.add(requestBodyData)
                    // Clearing the list is safe because buildRequestBodyData has already copied
                    // each event into new maps.
                    tempList.removeAll(tempList)
                    currentRequestBytes = 0
                }

                currentRequestBytes += eventSize
                tempList.add(event)
            }

            // Sends the last batch, which stayed under the limit.
            if (tempList.isNotEmpty()) {
                //convert to request objects
                val requestBodyData = buildRequestBodyData(tempList, labels)
                if (requestBodyData != null) requestList.add(requestBodyData)
            }
        }

        CommonLog.debug(TAG, "convert records to Request Objects end, requests length : ${requestList.size}")
        return requestList
    }

    /**
     * Returns null for an empty batch. Otherwise it returns a single RequestBodyData that holds
     * one LogItem, with labels parsed back from the group key.
     */
    private fun buildRequestBodyData(
        events: List<DatabaseBean>,
        group: String
    ): RequestBodyData? {
        if (events.isEmpty()) return null

        val contents = mutableListOf<HashMap<String, Any>>()
        for (event in events) {
            val content: String = event.content?.content?: ""
            val time: Long = event.time?: 0
            val reqContent = buildReqContent(content, time)
            if (reqContent.isNotEmpty()) contents.add(reqContent)
        }

        val logItem = buildLogItem(contents)
        val logReq = RequestBodyData(mutableListOf(logItem))
        logReq.labels = JsonHelper.jsonToMap(group)
        return logReq
    }

    private fun buildLogItem(contents: List<HashMap<String, Any>>): LogItem {
        val logItem = LogItem()
        logItem.contents = contents.toMutableList()
        return logItem
    }

    /**
     * When the parsed content map has entries, they become top-level fields. When it is empty, the
     * raw text is stored under "content".
     */
    private fun buildReqContent(content: String, time: Long): HashMap<String, Any> {
            val contentMap = JsonHelper.jsonToMap<Any>(content)
            // Copies into a HashMap so the result can be changed, whatever map type jsonToMap
            // returns.
            val result = HashMap(contentMap)

            if (contentMap.isEmpty()) {
                result["content"] = content
            }

            // Overwrites any "__client_time__" key in the parsed content with the record's own
            // time.
            result["__client_time__"] = time

            return result
    }



}
