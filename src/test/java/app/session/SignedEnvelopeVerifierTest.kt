/*
 * Signs JSON payloads with an RSA private key read from a PEM file. Checks that
 * SignedEnvelopeVerifier returns the decoded payload only when the SHA256withRSA signature matches
 * and expires_at is still in the future. Runs under Robolectric, which supplies a working org.json
 * for JSONObject.
 */
package app.session

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignedEnvelopeVerifierTest {
    /**
     * Strips the PEM header and footer lines and MIME-decodes the rest as a PKCS#8 RSA key. The
     * good case passes only if the verifier accepts signatures made with this key.
     */
    private val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
        File("stubs/keys/trust-rsa-key.pem").readText().replace(Regex("-----[A-Z ]+-----"), ""))))

    /**
     * signed defaults to the payload. Passing other bytes produces a valid signature that does not
     * match the payload.
     */
    private fun envelope(payload: ByteArray, signed: ByteArray = payload) = JSONObject()
        .put("payload", Base64.getEncoder().encodeToString(payload))
        .put("signature", Base64.getEncoder().encodeToString(
            Signature.getInstance("SHA256withRSA").apply { initSign(key); update(signed) }.sign()))

    @Test
    fun onlyATrustKeySignedUnexpiredPayloadIsReturned() {
        val now = System.currentTimeMillis() / 1000
        val good = """{"expires_at":${now + 600},"v":7}""".toByteArray()
        assertEquals(7, SignedEnvelopeVerifier.INSTANCE.verifyEnvelope(envelope(good)).getInt("v"))

        val forged = """{"expires_at":${now + 600},"v":8}""".toByteArray()
        // A genuine signature over different bytes is still rejected with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SignedEnvelopeVerifier.INSTANCE.verifyEnvelope(envelope(forged, good)) }
        // expires_at equal to the current second already counts as expired.
        val expired = """{"expires_at":$now,"v":7}""".toByteArray()
        assertThrows(IllegalStateException::class.java) { SignedEnvelopeVerifier.INSTANCE.verifyEnvelope(envelope(expired)) }
    }
}
