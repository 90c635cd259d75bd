/*
 * Wraps the platform's default X509 trust manager and forwards every check to it. Client and
 * server chains are therefore accepted or rejected exactly as the default would, and a rejection
 * surfaces as a CertificateException thrown from the delegate.
 */
package com.cloud.lts.util.net

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustAllTrustManager : TrustManager, X509TrustManager {
    // Certificate checks are handed to the platform's default trust manager
    private val defaultTrustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            // A null KeyStore makes the factory use the system's default trust store.
            init(null as KeyStore?)
            // first() throws NoSuchElementException if the factory offers no X509 trust manager,
            // which makes construction fail.
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    @Throws(CertificateException::class)
    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
        defaultTrustManager.checkClientTrusted(certs, authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
        defaultTrustManager.checkServerTrusted(certs, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return defaultTrustManager.acceptedIssuers
    }
}
