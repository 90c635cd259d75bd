/*
 * Holds the inputs for signing a request: credentials, region, path, body, headers and query
 * parameters, plus the HTTP method kept as text.
 */
package com.cloud.lts.bean

import com.cloud.lts.dataConst.HttpMethodName
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class SignRequest {
    var accessKey: String = ""
    var secretKey: String = ""
    var urlPath: String = ""
    var body: ByteArray = ByteArray(0)
    var region: String = ""
    private var method: String = ""
    /**
     * ConcurrentHashMap rejects null keys and values.
     */
    var headers: ConcurrentHashMap<String, String> = ConcurrentHashMap()
    var queryString: Map<String, List<String>> = ConcurrentHashMap()

    /**
     * Upper-cases the stored text with the default locale and resolves it to the enum constant;
     * valueOf throws IllegalArgumentException when no constant matches, so setMethod must first
     * receive a constant's name.
     */
    fun getMethod(): HttpMethodName {
        return HttpMethodName.valueOf(method.uppercase(Locale.getDefault()))
    }

    fun setMethod(method: String) {
        this.method = method
    }

}
