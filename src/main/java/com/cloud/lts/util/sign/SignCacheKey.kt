package com.cloud.lts.util.sign

import java.util.Objects

/**
 * Names one derivation key. Equal fields give equal hash codes, which SignCache uses as its map key.
 * No field is exposed to Gson, so logging it as JSON shows no key.
 */
class SignCacheKey {
    var accessKey: String = ""
    var secretKey: String = ""
    var time: String = ""
    var credentialScope: String = ""

    override fun equals(other: Any?): Boolean {
        return other is SignCacheKey && accessKey == other.accessKey && secretKey == other.secretKey &&
                time == other.time && credentialScope == other.credentialScope
    }

    override fun hashCode(): Int {
        return Objects.hash(accessKey, secretKey, time, credentialScope)
    }
}
