/*
 * Tests RelayVerifier.verify on relay lists that the test signs itself. The private Ed25519 key is
 * read from a PEM file, and verification uses the public key in BuildConfig. The fixture writes a
 * JSON payload with a version, a token and an expiry, signs the purpose line followed by the
 * payload, and wraps both in a SignedEnvelope. Each case is checked at time 1000 against a stored
 * version 7 and token t7. The cases cover acceptance, a lower version, a changed token at the same
 * version, an expiry equal to now, and a payload altered after signing.
 */
package app.anime

import android.app.Application
import com.eldetor.app.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RelayVerifierTest {
    /**
     * Public key decoded from Base64; it must pair with the PEM private key below, or every case
     * fails, the accepting one included.
     */
    private val key = Base64.getDecoder().decode(BuildConfig.DISCOVERY_ED25519_KEY)

    /**
     * Only version, token and expiry vary between cases; the single origin and its pin are the
     * same in every envelope.
     */
    private fun envelope(version: Long, token: String, expires: Long): SignedEnvelope {
        val payload = """{"purpose":"eldetor-private-relay-v1","version":$version,"token":"$token","mode":"enforce",
            "expires_at":$expires,"origins":[{"id":"r1","origin":"https://relay.standin.test:8443/x","kind":"private",
            "purposes":["api"],"pins":[{"spki":"AAAA","not_before":1,"not_after":2}]}]}""".toByteArray()
        // The armour lines are stripped, and the MIME decoder skips the line breaks before the
        // PKCS#8 bytes are parsed.
        val private = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
            File("stubs/keys/discovery-ed25519-key.pem").readText().replace(Regex("-----[A-Z ]+-----"), ""))))
        // The signed bytes are the purpose string and a newline followed by the payload, not the
        // payload alone.
        val signature = Signature.getInstance("Ed25519").apply { initSign(private); update("eldetor-private-relay-v1\n".toByteArray() + payload) }.sign()
        return SignedEnvelope(payload, signature, "")
    }

    @Test
    fun signedRelayListIsAcceptedAndRollbackExpiryOrForgeryRefused() {
        // Version 7 with token t7, expiring at 2000, is accepted, and its origin comes back as
        // scheme, host and port without the /x path.
        val snapshot = RelayVerifier.verify(envelope(7, "t7", 2_000), key, emptyList<Any>(), 1_000, 7, "t7")
        assertEquals(listOf("https://relay.standin.test:8443"), snapshot.origins.map { it.origin })

        // Version 6 is below the stored 7 and is refused.
        assertThrows(GeneralSecurityException::class.java) { RelayVerifier.verify(envelope(6, "t6", 2_000), key, emptyList<Any>(), 1_000, 7, "t7") }
        // At the same version 7, a different token is refused.
        assertThrows(GeneralSecurityException::class.java) { RelayVerifier.verify(envelope(7, "other", 2_000), key, emptyList<Any>(), 1_000, 7, "t7") }
        // A newer version whose expires_at equals now (1000) is refused, so expiring at the
        // current moment already counts as expired.
        assertThrows(GeneralSecurityException::class.java) { RelayVerifier.verify(envelope(8, "t8", 1_000), key, emptyList<Any>(), 1_000, 7, "t7") }
        // One payload byte near the end is overwritten after signing, so the signature no longer
        // matches the bytes.
        val forged = envelope(8, "t8", 2_000).let { SignedEnvelope(it.payload.copyOf().also { p -> p[p.size - 3] = ' '.code.toByte() }, it.signature, "") }
        assertThrows(GeneralSecurityException::class.java) { RelayVerifier.verify(forged, key, emptyList<Any>(), 1_000, 7, "t7") }
    }
}
