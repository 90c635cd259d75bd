/*
 * Small stateless helpers for parsing strings, writing JSON and joining values; each method stands
 * alone, with no shared state or call order.
 */
package com.cloud.lts.util

import com.cloud.lts.util.log.CommonLog
import org.json.JSONException
import org.json.JSONObject

object StringUtil {
    private const val TAG = "StringUtil"

    @JvmStatic
    fun isEmpty(str: String?): Boolean {
        return str?.isEmpty() ?: true
    }

    /**
     * Splits on single spaces and parses each token as a decimal Int cut to its low 8 bits, so "1
     * 255" gives [1, -1]; double spaces or non-numeric tokens throw NumberFormatException.
     */
    fun str2ByteArray(str: String): ByteArray {
        val strings = str.split(" ")
        val bytes = mutableListOf<Byte>()
        strings.forEach {
            bytes.add(it.toInt().toByte())
        }
        return bytes.toByteArray()
    }

    fun jsonPut(json: JSONObject, key: String, value: Any) {
        try {
            json.put(key, value)
        } catch (e: JSONException) {
            CommonLog.debug(TAG, "jsonPut json Exception : ${e.message}")
        }
    }

    /**
     * combine("a", 1, "b") gives "a1b".
     */
    fun combine(str: String, vararg strings: Any?): String {
        return buildString {
            append(str)
            strings.forEach {
                append(it)
            }
        }
    }

    fun getJsonValueByKey(json: String, key: String): String {
        return JsonHelper.jsonToMap<String>(json)[key] ?: ""
    }
}
