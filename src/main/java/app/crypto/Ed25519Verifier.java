package app.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

/** Verifies Ed25519 signatures (RFC 8032) against a raw 32-byte public key, with the platform's Ed25519. */
public final class Ed25519Verifier {
    // DER prefix of a SubjectPublicKeyInfo for id-Ed25519 (1.3.101.112) with a 32-byte key.
    private static final byte[] SPKI_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    private final PublicKey publicKey;

    public Ed25519Verifier(byte[] publicKey) {
        if (publicKey.length != 32) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] encoded = new byte[SPKI_PREFIX.length + 32];
        System.arraycopy(SPKI_PREFIX, 0, encoded, 0, SPKI_PREFIX.length);
        System.arraycopy(publicKey, 0, encoded, SPKI_PREFIX.length, 32);
        try {
            this.publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid Ed25519 key", e);
        }
    }

    /** Throws SignatureException unless signature is a valid signature of message. */
    public void verify(byte[] signature, byte[] message) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(this.publicKey);
        verifier.update(message);
        if (!verifier.verify(signature)) {
            throw new SignatureException("Ed25519 signature mismatch");
        }
    }
}
