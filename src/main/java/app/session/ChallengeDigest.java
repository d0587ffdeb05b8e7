/*
 * Derives the 32-byte attestation challenge: a SHA-256 hash of a fixed prefix line followed by the
 * challenge id, public key and wrapped key, joined by newlines and encoded with the kotlin.text.Charsets.UTF_8
 * charset.
 */
package app.session;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class ChallengeDigest {
    public static final byte[] challengeDigest(String challengeId, String publicKey, String wrappedKey) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        String str = "eldetor-attestation-v1\n" + challengeId + "\n" + publicKey + "\n" + wrappedKey;
        Charset charset = kotlin.text.Charsets.UTF_8;
        byte[] digest = messageDigest.digest(str.getBytes(charset));
        return digest;
    }
}
