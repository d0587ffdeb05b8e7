package app.anime

import android.app.Application
import com.eldetor.app.BuildConfig
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SignedBootstrapVerifierTest {
    private val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
        File("stubs/keys/discovery-ed25519-key.pem").readText().replace(Regex("-----[A-Z ]+-----"), ""))))

    private fun sign(domain: String, payload: ByteArray) =
        Signature.getInstance("Ed25519").apply { initSign(key); update(domain.toByteArray() + payload) }.sign()

    @Test
    fun signedBootstrapAndConfigurationVerifyWithTheBuildKey() {
        val payload = """{"purpose":"eldetor-discovery-v1","protocol":1}""".toByteArray()
        val body = "DCF1".toByteArray() + sign("eldetor-full-configuration-v1\n", payload) + payload
        val digestAndPolicy = MessageDigest.getInstance("SHA-256").digest(body) + payload
        val record = "DB1:" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(sign("eldetor-discovery-bootstrap-v1\n", digestAndPolicy) + digestAndPolicy)
        val txt = "\"" + record.chunked(60).joinToString("\" \"") + "\""

        val verifier = SignedBootstrapVerifier(Base64.getDecoder().decode(BuildConfig.DISCOVERY_ED25519_KEY))
        val bootstrap = verifier.parse(txt)
        assertArrayEquals(payload, bootstrap.policy)
        assertArrayEquals(payload, verifier.verifyConfiguration(bootstrap, body))

        val tampered = body.copyOf().also { it[it.size - 2] = 'X'.code.toByte() }
        assertThrows(IllegalArgumentException::class.java) { verifier.verifyConfiguration(bootstrap, tampered) }
        val forged = record.substring(0, 10) + (if (record[10] == 'A') 'B' else 'A') + record.substring(11)
        assertThrows(Exception::class.java) { verifier.parse(forged) }
        assertThrows(IllegalArgumentException::class.java) { verifier.parse(record.replace("DB1:", "DB2:")) }
    }
}
