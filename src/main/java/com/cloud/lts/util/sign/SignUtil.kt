/*
 * Signs requests with a V11-HMAC-SHA256 Authorization header. sign builds a credential scope
 * "day/region/lts" and gets that day's derived key from SignCache, which calls back into
 * buildDerivationKey on a miss. It then builds a canonical request from the method, encoded path,
 * sorted query string, two fixed headers and the body's SHA-256. A hash of that request goes into
 * the string to sign, which is HMACed with the derived key. The derived key follows HKDF's extract
 * and expand steps, with the secret key as input, the access key as salt and the scope as info.
 */
package com.cloud.lts.util.sign

import com.cloud.lts.bean.SignRequest
import com.cloud.lts.datainit.DataManager
import com.cloud.lts.exception.ClientException
import com.cloud.lts.util.ConvertUtil
import com.cloud.lts.util.StringUtil
import com.cloud.lts.util.log.CommonLog
import com.cloud.lts.util.log.ErrorLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.Arrays
import java.util.SortedMap
import java.util.TreeMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil

object SignUtil {
    private const val TAG = "SignUtil"

    /**
     * Lower-case names work with Mac.getInstance because JCA algorithm lookup ignores case.
     */
    private const val HMAC_SHA256 = "hmacsha256"

    private const val HMAC_SHA1 = "hmacsha1"

    /**
     * SHA-256 gives 32 bytes, equal to DERIVATION_KEY_LENGTH, so expandRounds is ceil(32/32) = 1
     * and expand runs one round. HMAC_SHA1 would give ceil(32/20) = 2 rounds, 40 bytes cut to 32.
     */
    private const val HMAC_ALGORITHM = HMAC_SHA256

    /**
     * Encodes keys, salts and scope text to bytes before any HMAC.
     */
    private val utf8 = Charset.forName("UTF-8")

    /**
     * DK长度
     */
    private const val DERIVATION_KEY_LENGTH = 32

    /**
     * 签名用的hash算法的基础长度
     */
    private val algorithmHashLength = getHashLen(HMAC_ALGORITHM)

    /**
     * 扩展计算的轮数，凑足目标字节数
     */
    private val expandRounds = ceil(DERIVATION_KEY_LENGTH.toDouble() / algorithmHashLength.toDouble()).toInt()

    /**
     * Default X-Sdk-Date value, used only when the request does not set that header itself.
     */
    val xSdkDate: String
        get() = DataManager.singleInstance.currentTime()

    /**
     *  计算签名
     */
    @Throws(ClientException::class)
    fun sign(request: SignRequest) {
        // One day string feeds the scope, the cache key and line two of the string to sign, so all
        // three agree.
        val day = DataManager.singleInstance.currentDay()
        val credentialScope = buildCredentialScope(day, request.region)
        val signCacheKey = buildSignCacheKey(request, day, credentialScope)
        //使用某天的临时密钥计算出签名需要的密钥
        val derivationKey = SignCache.instance.getValue(signCacheKey)
        // Null means SignCache failed; either way signing stops before any canonical work.
        if (StringUtil.isEmpty(derivationKey)) {
            throw ClientException("sign CredentialScope derivation key error", ErrorLog.ErrorCode.LTS0201, "Unknown")
        }

        // 签名内容
        val strToSign = arrayOfNulls<String>(4)
        // 签名算法
        strToSign[0] = "V11-HMAC-SHA256"
        // 时间
        strToSign[1] = day
        // 签名范围
        strToSign[2] = credentialScope

        // The six parts are method, URI, query string, headers block, signed header names and
        // payload hash, joined by newlines in formatRequest.
        val canonicalRequest = arrayOfNulls<String>(6)
        val method = request.getMethod()
        val canonicalUri: String
        val canonicalQueryString: String
        val sortedHeadMap: SortedMap<String, List<String>>
        val signedHeaders: String
        val headers: String
        val payloadHash: String
        // Helpers here throw IllegalStateException (empty body, encoding errors); the catch below
        // rewraps it as ClientException.
        try {
            // 接口URI
            canonicalUri = buildCanonicalUri(request.urlPath)
            // 查询参数的字符串拼接
            canonicalQueryString = buildCanonicalQueryString(request.queryString)
            // 请求头信息整理
            sortedHeadMap = getAllSortedHeaders(request)
            headers = buildCanonicalHeaders(sortedHeadMap)
            // 签名的请求头
            signedHeaders = sortedHeadMap.keys.joinToString(";")
            // An empty body throws here, so every signed request needs a non-empty body.
            payloadHash = buildPayloadHash(request.body)
        } catch (e: IllegalStateException) {
            throw ClientException(e.message, ErrorLog.ErrorCode.LTS0201, "Unknown", e.cause)
        }

        canonicalRequest[0] = method.name
        canonicalRequest[1] = canonicalUri
        canonicalRequest[2] = canonicalQueryString
        canonicalRequest[3] = headers
        // Lower-cased here and in the Authorization header so both carry the same list.
        canonicalRequest[4] = signedHeaders.lowercase()
        canonicalRequest[5] = payloadHash

        //构造待签名的原body内容
        val formatRequestBody = formatRequest(canonicalRequest)

        // Line four of the string to sign is the hex SHA-256 of the joined canonical request.
        strToSign[3] = ConvertUtil.toHex(ConvertUtil.sha256(formatRequestBody))

        //计算签名
        val strToSignStr = getStringToSign(strToSign)
        val signature = try {
            signature(strToSignStr, derivationKey)
        } catch (e: IllegalStateException) {
            throw ClientException(e.message, ErrorLog.ErrorCode.LTS0201, "Unknown", e.cause)
        }

        //构建签名结果
        val authorizationHeader = buildAuthorizationHeader(credentialScope, signature, request.accessKey, signedHeaders.lowercase())
        //写回header
        request.headers["Authorization"] = authorizationHeader
    }

    /**
     * SignCacheKey bundles AK, SK, day and scope; its hashCode picks the cache entry.
     */
    private fun buildSignCacheKey(request: SignRequest, time: String, credentialScope: String): SignCacheKey {
        val signCacheKey = SignCacheKey()
        signCacheKey.accessKey = request.accessKey
        signCacheKey.secretKey = request.secretKey
        signCacheKey.time = time
        signCacheKey.credentialScope = credentialScope
        return signCacheKey
    }

    /**
     * Example: "V11-HMAC-SHA256 Credential=AK/day/region/lts,
     * SignedHeaders=content-type;x-sdk-date, Signature=hex".
     */
    private fun buildAuthorizationHeader(credentialScope: String, signature: String, accessKey: String, headers: String?): String {
        return "V11-HMAC-SHA256" + " " +
                StringUtil.combine("Credential=", accessKey, "/", credentialScope) + ", " +
                StringUtil.combine("SignedHeaders=", headers) + ", " +
                StringUtil.combine("Signature=", signature)
    }

    private fun signature(stringToSign: String, derivationSecretKey: String?): String {
        // The HMAC key is the UTF-8 bytes of the hex text, not the raw derived bytes.
        val key = derivationSecretKey?.toByteArray(utf8)
        val signBytes = ConvertUtil.hmac(key, stringToSign)
        return ConvertUtil.toHex(signBytes)
    }

    private fun getStringToSign(strToSign: Array<String?>): String {
        return strToSign.joinToString("\n")
    }

    private fun formatRequest(canonicalRequest: Array<String?>): String {
        return canonicalRequest.joinToString("\n")
    }

    /**
     * Lower-cased hex of the body's SHA-256.
     */
    private fun buildPayloadHash(requestBody: ByteArray): String {
        if (requestBody.isEmpty()) {
            CommonLog.debug(TAG, "requestBody is empty $requestBody")
            throw IllegalStateException("requestBody is empty")
        }
        val hashHexStr = ConvertUtil.toHex(ConvertUtil.sha256(requestBody))
        return hashHexStr.lowercase()
    }

    /**
     * Emits one "key:value\n" line per value, with a lower-case key and collapsed whitespace. An
     * empty value gives "key:\n". Example: "content-type:application/json\n".
     */
    private fun buildCanonicalHeaders(headMap: Map<String, List<String>>): String {
        val toSign = StringBuilder()
        for (entry in headMap.entries) {
            val key = entry.key
            val values = entry.value
            for (value in values) {
                val lowerCaseKey = key.lowercase()
                appendCompactedString(toSign, lowerCaseKey)
                toSign.append(":")
                if (!StringUtil.isEmpty(value)) {
                    appendCompactedString(toSign, value)
                }
                toSign.append("\n")
            }
        }
        return toSign.toString()
    }

    /**
     * Collapses each run of whitespace to one space without trimming, so "a \t b" becomes "a b"
     * and a leading tab becomes one leading space.
     */
    private fun appendCompactedString(destination: StringBuilder, source: String) {
        val length = source.length
        var previousWasWhiteSpace = false
        for (i in 0 until length) {
            val ch = source[i]
            if (isWhiteSpace(ch)) {
                if (!previousWasWhiteSpace) {
                    destination.append(' ')
                    previousWasWhiteSpace = true
                }
            } else {
                destination.append(ch)
                previousWasWhiteSpace = false
            }
        }
    }

    /**
     * 组装请求头
     */
    private fun getAllSortedHeaders(request: SignRequest): SortedMap<String, List<String>> {
        // A header the caller sets wins over the SDK clock. No other request header is signed;
        // only these two entries are built.
        val xSdkDate = request.headers["X-Sdk-Date"] ?: xSdkDate
        val headerMap = hashMapOf<String, List<String>>()
        headerMap["X-Sdk-Date".lowercase()] = listOf(xSdkDate)
        headerMap["content-type"] = listOf("application/json")
        // TreeMap orders keys by natural String order, which the signed-header list relies on.
        return TreeMap(headerMap)
    }

    /**
     * 组装查询参数
     */
    private fun buildCanonicalQueryString(queryParam: Map<String, List<String>>): String {
        // Keys and values are encoded with literal slashes kept. Values are sorted within a key
        // and keys by the TreeMap, so {b:[2,1], a:[x]} gives "a=x&b=1&b=2".
        val queryParameters = TreeMap<String, List<String>>()
        for (entry in queryParam.entries) {
            val encodeKey = UrlEncodeUtil.encode(entry.key, false)
            val encodeValues = entry.value.map { UrlEncodeUtil.encode(it, false) }.toMutableList()
            encodeValues.sort()
            queryParameters[encodeKey] = encodeValues
        }
        // An empty query map gives an empty line in the canonical request.
        return flattenQueryParameters(queryParameters) ?: ""
    }

    private fun flattenQueryParameters(toFlatten: Map<String, List<String>>): String? {
        // A key with an empty value list adds nothing to the output.
        if (toFlatten.isEmpty()) {
            return null
        }
        val flattened = StringBuilder()
        for (entry in toFlatten.entries) {
            val key = entry.key
            val values = entry.value
            for (value in values) {
                if (flattened.isNotEmpty()) {
                    flattened.append("&")
                }
                flattened.append(key).append("=").append(value)
            }
        }
        return flattened.toString()
    }

    /**
     * 组装接口URI
     */
    private fun buildCanonicalUri(url: String): String {
        if (StringUtil.isEmpty(url)) {
            // An empty path canonicalizes to the root.
            return "/"
        }
        val encodedUri = StringBuilder()
        // Splits on "/" and drops trailing empty pieces. Each piece is encoded with %2F kept and
        // then followed by "/", so the result always ends in a slash. Examples: "v2/logs" and
        // "/v2/logs" both become "/v2/logs/".
        val uriSlices = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }
        for (uriSlice in uriSlices) {
            encodedUri.append(UrlEncodeUtil.encode(uriSlice, true)).append("/")
        }
        val ret = encodedUri.toString()
        return if (!ret.startsWith("/")) {
            "/$ret"
        } else ret
    }


    /**
     * 构造dk
     */
    @Throws(ClientException::class)
    fun buildDerivationKey(accessKey: String?, secretKey: String?, credentialScope: String?): String {
        // Empty AK or SK throws before any hashing; a null scope yields "".
        if (StringUtil.isEmpty(accessKey) || StringUtil.isEmpty(secretKey)) {
            throw ClientException("access Key or secret key should not be empty")
        }

        if (credentialScope == null) {
            return ""
        }

        // Any JCA failure, such as an unknown algorithm, is wrapped as ClientException.
        return try {
            val key = secretKey!!.toByteArray(utf8)
            val salt = accessKey!!.toByteArray(utf8)
            //抽取prk，相当于盐保持不变，只需要计算一次
            val prkBytes = extract(key, salt, HMAC_ALGORITHM)
            //根据region计算目标内容
            val info = credentialScope.toByteArray(utf8)
            //计算dk，由于固定了云帐号的AK/SK ,所以每个region的Dk是可以一次计算出来后续使用，后续AK/SK变更的时候重新计算
            val derivationBytes = expand(prkBytes, info, HMAC_ALGORITHM, DERIVATION_KEY_LENGTH, expandRounds)
            //转换为字符串
            ConvertUtil.toHex(derivationBytes)
        } catch (e: Exception) {
            throw ClientException(e)
        }
    }


    /**
     *  构造签名范围内容
     */
    private fun buildCredentialScope(time: String, region: String?): String {
        // Example: day D and region R give "D/R/lts".
        return time + "/" + region + "/lts"
    }

    /**
     * PRK = HMAC keyed by salt over ikm. The empty-salt branch is never reached from
     * buildDerivationKey, because an empty access key is rejected first.
     */
    private fun extract(ikm: ByteArray, givenSalt: ByteArray, hmacAlgorithm: String): ByteArray {
        val salt: ByteArray = if (givenSalt.isEmpty()) ByteArray(getHashLen(hmacAlgorithm)) else givenSalt
        //创建hmac 消息验证码，这里使用sha256方式
        val mac = Mac.getInstance(hmacAlgorithm)
        //传入初始密钥
        mac.init(SecretKeySpec(salt, hmacAlgorithm))
        return mac.doFinal(ikm)
    }

    /**
     * 获取对应的hmac签名的hash算法信息
     */
    private fun getHashLen(hmacAlgorithm: String): Int {
        if (HMAC_SHA256 == hmacAlgorithm) {
            return 32
        }
        if (HMAC_SHA1 == hmacAlgorithm) {
            return 20
        }
        // Unknown algorithm names fall back to SHA-256's 32-byte length.
        return 32
    }

    /**
     * @param okmLength   dk的目标长度,固定为32
     * @param rounds  扩展计算的轮数
     */
    private fun expand(prk:ByteArray, info:ByteArray, hmacAlgorithm: String, okmLength:Int, rounds:Int): ByteArray {
        //创建hmac 消息验证码，这里使用sha256方式
        val mac = Mac.getInstance(hmacAlgorithm)
        //传入初始密钥
        mac.init(SecretKeySpec(prk, hmacAlgorithm))
        // 创建缓存
        var returnBytes = byteArrayOf()
        // preTemp holds the previous output block; blocks are appended in order.
        var preTemp: ByteArray?
        if (rounds == 1) {
            preTemp = expandFirst(info, mac)
            returnBytes = preTemp
        } else {
            // The first block starts from an empty previous block.
            preTemp = ByteArray(0)
            var i = 1
            while (i <= rounds) {
                // Block i = HMAC(prk, previous block || info || i).
                preTemp = expandOnce(info, mac, preTemp!!, i)
                //写入结果
                val bos = ByteArrayOutputStream()
                bos.write(returnBytes)
                bos.write(preTemp)
                returnBytes = bos.toByteArray()
                // Stops after the last round, so i never passes rounds.
                if (i == rounds) {
                    break
                }
                i++
            }
        }
        // SHA-256 yields exactly 32 bytes and returns here.
        if (okmLength == returnBytes.size) {
            return returnBytes
        }
        var tmpArr: ByteArray? = null
        // Longer output is cut; with SHA-1, two 20-byte blocks give 40 bytes, trimmed to 32.
        if (okmLength < returnBytes.size) {
            tmpArr = Arrays.copyOf(returnBytes, okmLength)
        }
        return tmpArr!!
    }

    /**
     * 第一次计算
     */
    @Throws(IOException::class)
    private fun expandFirst(info: ByteArray, mac: Mac): ByteArray {
        //第一次计算的入参信息要增加1
        val temp1Bytes = ByteArray(info.size + 1)
        System.arraycopy(info, 0, temp1Bytes, 0, info.size)
        // HMAC(info || 0x01) is the same first block expandOnce gives for i = 1 with an empty
        // previous block.
        temp1Bytes[temp1Bytes.size - 1] = 1.toByte()
        return mac.doFinal(temp1Bytes)
    }

    /**
     * 之后的计算
     */
    @Throws(IOException::class)
    private fun expandOnce(info: ByteArray, mac: Mac, preTemp: ByteArray, i: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        bos.write(preTemp)
        bos.write(info)
        // write(int) keeps only the low byte, so the counter is a single byte.
        bos.write(i)
        return mac.doFinal(bos.toByteArray())
    }

    private fun isWhiteSpace(ch: Char): Boolean {
        // Space, tab, newline, vertical tab, carriage return and form feed count as whitespace.
        return ch == ' ' || ch == '\t' || ch == '\n' || ch == '\u000B' || ch == '\r' || ch == '\u000C'
    }

}
