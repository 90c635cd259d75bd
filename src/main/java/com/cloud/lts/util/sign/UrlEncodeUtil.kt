/*
 * Percent-encodes text as UTF-8. URLEncoder's form-style output is then adjusted: spaces become
 * %20, * becomes %2A and ~ stays literal. When ignoreSlashes is true, %2F stays encoded, which
 * path segments use; when false, slashes are restored, which query keys and values use.
 */
package com.cloud.lts.util.sign

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.IllegalCharsetNameException
import java.nio.charset.StandardCharsets

object UrlEncodeUtil {
    @Throws(IllegalStateException::class)
    fun encode(value: String, ignoreSlashes: Boolean): String {
        try {
            var encoded = URLEncoder.encode(value, StandardCharsets.UTF_8.name())
            // "a b*~" encodes to "a+b*%7E" and becomes "a%20b%2A~". A literal + was already
            // encoded as %2B, so only spaces turn into %20.
            encoded = encoded.replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
            return if (ignoreSlashes) {
                encoded
            } else encoded.replace("%2F", "/")
        } catch (e: IllegalCharsetNameException) {
            // Both failures become IllegalStateException, which SignUtil.sign rewraps as
            // ClientException.
            throw IllegalStateException("Charset Name is illegal " + e.message)
        } catch (e: UnsupportedEncodingException) {
            throw IllegalStateException("UTF-8 encoding is not supported.")
        }
    }
}
