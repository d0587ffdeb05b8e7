/*
 * Tests DiscoveryVerifier against records and configuration bodies signed in the test with
 * Ed25519. A DB1 TXT record carries a signed payload made of the SHA-256 of a DCF1 body followed
 * by a policy, and the DCF1 body carries its own signed policy. verifyPair checks both halves
 * against a time, a serial floor and an earlier digest.
 */
package app.anime

import android.app.Application
import com.eldetor.app.BuildConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/** Records signed with the stand-in's test key (stubs/keys), laid out as stubs/README.md gives them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiscoveryVerifierTest {
    /**
     * Strips the PEM armour lines, MIME-decodes the rest and reads it as a PKCS#8 Ed25519 private
     * key; it has to pair with the public key in BuildConfig that the verifier is built with.
     */
    private val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
        File("stubs/keys/discovery-ed25519-key.pem").readText().replace(Regex("-----[A-Z ]+-----"), ""))))
    private val verifier = DiscoveryVerifier(Base64.getDecoder().decode(BuildConfig.DISCOVERY_ED25519_KEY))
    private val now = 1_800_000_000L

    /**
     * Each signature covers a domain prefix followed by the payload, so a record signature can
     * never be used as a configuration signature.
     */
    private fun sign(domain: String, payload: ByteArray) =
        Signature.getInstance("Ed25519").apply { initSign(key); update(domain.toByteArray() + payload) }.sign()

    /**
     * The serial, issue time, expiry and pin spki can each be varied to break one rule at a time.
     */
    private fun policy(serial: Long = 5, issued: Long = now - 10, expires: Long = now + 3600, spki: String = "AAAA") =
        JSONObject("""{"id":"standin","issued_at":$issued,"serial":$serial,"expires_at":$expires,
            "endpoints":["https://api.standin.test"],"transport_security":{"mode":"enforce","origins":[{"id":"api",
            "origin":"https://api.standin.test","kind":"private","purposes":["api"],
            "pins":[{"role":"leaf","spki":"$spki","not_before":1,"not_after":2}]}]}}""").toString().toByteArray()

    /** The DB1 TXT text (split into quoted strings) and the DCF1 body. */
    private fun signed(recordPolicy: ByteArray, configPolicy: ByteArray = recordPolicy): Pair<String, ByteArray> {
        // The body is the four bytes DCF1, a 64-byte signature and the configuration policy.
        val body = "DCF1".toByteArray() + sign("eldetor-full-configuration-v1\n", configPolicy) + configPolicy
        // The record payload binds the body through its 32-byte SHA-256 and then carries the
        // record's own policy.
        val payload = MessageDigest.getInstance("SHA-256").digest(body) + recordPolicy
        // The record signature is placed before the payload, and the result is encoded as unpadded
        // base64url.
        val record = "DB1:" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(sign("eldetor-discovery-bootstrap-v1\n", payload) + payload)
        // Splits the record into quoted strings of 200 characters joined by spaces, the way a long
        // TXT record is written.
        return "\"" + record.chunked(200).joinToString("\" \"") + "\"" to body
    }

    @Test
    fun signedRecordAndConfigurationAreAccepted() {
        val (txt, body) = signed(policy())
        val accepted = verifier.verifyPair(txt, body, now, 4, "")
        // The digest covers the body after its first 68 bytes (4 for DCF1 and 64 for the
        // signature), which leaves only the configuration policy.
        val hex = MessageDigest.getInstance("SHA-256").digest(body.copyOfRange(68, body.size)).joinToString("") { "%02x".format(it) }
        assertEquals(hex, accepted.digest)
        // A serial floor of 5 accepts serial 5.
        assertEquals(5L, verifier.verifyRecord(txt, now, 5).policy.serial)
        // The same serial is accepted again when the earlier digest matches.
        assertEquals(accepted.digest, verifier.verifyPair(txt, body, now, 5, accepted.digest).digest)

        // Changing one byte near the end of the body breaks its signature or its hash link to the
        // record.
        val tampered = body.copyOf().also { it[it.size - 3] = ' '.code.toByte() }
        assertThrows(IllegalArgumentException::class.java) { verifier.verifyPair(txt, tampered, now, 0, "") }
        val record = txt.replace("\"", "").replace(" ", "")
        // Flips one base64 character just after the DB1: prefix, which corrupts the signature
        // itself.
        val forged = record.substring(0, 10) + (if (record[10] == 'A') 'B' else 'A') + record.substring(11)
        assertThrows(Exception::class.java) { verifier.verifyRecord(forged, now, 0) }
    }

    @Test
    fun olderFutureExpiredOrMismatchedDiscoveryIsRefused() {
        val (txt, body) = signed(policy())
        // A serial floor of 6 refuses serial 5.
        assertThrows(IllegalArgumentException::class.java) { verifier.verifyPair(txt, body, now, 6, "") }
        // Same serial but a different earlier digest is refused.
        assertThrows(IllegalArgumentException::class.java) { verifier.verifyPair(txt, body, now, 5, "0".repeat(64)) }
        // An issue time 61 seconds in the future is refused.
        val future = signed(policy(issued = now + 61)).first
        assertThrows(IllegalArgumentException::class.java) { verifier.verifyRecord(future, now, 0) }
        // An expiry equal to now already counts as expired and raises ExpiredRecordException.
        val (expired, expiredBody) = signed(policy(expires = now))
        assertThrows(ExpiredRecordException::class.java) { verifier.verifyPair(expired, expiredBody, now, 0, "") }
        // Record and configuration policies that differ only in serial, or below only in pin spki,
        // are refused.
        val (otherSerial, otherBody) = signed(policy(), policy(serial = 6))
        assertThrows(IllegalArgumentException::class.java) { verifier.verifyPair(otherSerial, otherBody, now, 0, "") }
        val (otherPin, pinBody) = signed(policy(), policy(spki = "BBBB"))
        assertThrows(IllegalArgumentException::class.java) { verifier.verifyPair(otherPin, pinBody, now, 0, "") }
    }
}
