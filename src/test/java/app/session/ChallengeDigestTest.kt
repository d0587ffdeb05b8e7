/*
 * Pins challengeDigest to the SHA-256 of a fixed prefix line followed by the three arguments, each
 * on its own newline-separated line, with no trailing newline.
 */
package app.session

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import java.security.MessageDigest

class ChallengeDigestTest {
    @Test
    fun challengeIsTheSha256OfThePrefixedFieldLines() {
        val expected = MessageDigest.getInstance("SHA-256").digest("eldetor-attestation-v1\nc1\npk\nwk".toByteArray())
        assertArrayEquals(expected, ChallengeDigest.challengeDigest("c1", "pk", "wk"))
    }
}
