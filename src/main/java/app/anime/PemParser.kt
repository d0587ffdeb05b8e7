package app.anime

import app.session.Base64Codec
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** Reads the private CA roots (standard base64 of PEM text) into a trust configuration, and puts it on a client. */
object PemParser {
    fun parseRoots(rootsPemBase64: String): PinnedTrustConfig {
        val pem = Base64Codec.decodeStandard(rootsPemBase64.trim())
        val certificates = CertificateFactory.getInstance("X.509").generateCertificates(pem.inputStream())
            .map { it as X509Certificate }
        require(certificates.isNotEmpty())
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        certificates.forEachIndexed { index, certificate -> keyStore.setCertificateEntry("root$index", certificate) }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        val trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trustManager), null)
        val pins = certificates.map { CertificatePinner.pin(it) }.toSet()
        return PinnedTrustConfig(certificates, pins, context.socketFactory, trustManager)
    }

    /** The client trusts only the private roots; the rest of its settings come from the builder. */
    @Suppress("UNUSED_PARAMETER")
    fun applyTrustStore(builder: OkHttpClient.Builder, base: OkHttpClient, trust: PinnedTrustConfig) {
        builder.sslSocketFactory(trust.sslSocketFactory, trust.trustManager)
    }
}
