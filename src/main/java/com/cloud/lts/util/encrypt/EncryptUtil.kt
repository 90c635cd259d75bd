/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters.
 */
package com.cloud.lts.util.encrypt

import com.cloud.lts.util.log.CommonLog
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object EncryptUtil {
    // 加密方式：MD5,常用的哈希算法
    private const val MD5_METHOD_TAG = "MD5"

    // 长度：签名信息32位（长度与具体的哈希算法有关）
    private const val MD5_METHOD_LENGTH = 32

    // 基数：基于16进制
    private const val MD5_METHOD_RADIX = 16

    @Throws(NoSuchAlgorithmException::class)
    fun md5(input: String): String? {
        // Empty input returns "" instead of a hash.
        if (input.isEmpty()) {
            CommonLog.debug("EncryptUtil", "md5 input is invalid: $input")
            return ""
        }
        // BigInteger drops leading zero bytes, so a digest starting 0x0a would print only 31
        // characters; padStart restores the full 32.
        val messageDigest = MessageDigest.getInstance(MD5_METHOD_TAG)
        // 进行计算后获得字节数组,这就是那32位16进制数据的2进制表现形式
        val byteArray = messageDigest.digest(input.toByteArray())
        // 因为明文是字符串，这里转成16进制
        return BigInteger(1, byteArray).toString(MD5_METHOD_RADIX).padStart(MD5_METHOD_LENGTH, '0')
    }
}
