/*
 * Checks a signed bootstrap text and, through it, a signed configuration body. parse compacts and
 * decodes the text and verifies its signature. The resulting Bootstrap carries a SHA-256 digest,
 * which verifyConfiguration requires of the whole body before it checks the body's own signature.
 * Both signatures use the one public key, each over a payload prefixed with a different domain
 * label.
 */
package app.anime;

import app.session.Base64Codec;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

public final class SignedBootstrapVerifier {
    public final SignatureVerifier codec;

    public SignedBootstrapVerifier(byte[] publicKey) {
        this.codec = new SignatureVerifier(publicKey);
    }

    public final Bootstrap parse(String txt) throws IOException, GeneralSecurityException {
        // The length is bounded before the text is compacted.
        if (txt.length() > 2048) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < txt.length(); index++) {
            char current = txt.charAt(index);
            // Quotes and whitespace are removed, so a record split into quoted pieces or wrapped
            // lines is read as one string.
            if (!(current == '\"' || current == ' ' || current == '\t' || current == '\r' || current == '\n')) {
                builder.append(current);
            }
        }
        String compact = builder.toString();
        if (!kotlin.text.StringsKt.startsWith(compact, "DB1:", false)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String encoded = compact.substring(4);
        byte[] decoded = Base64Codec.decodeUrlSafe(encoded);
        // The encoding must be canonical: re-encoding has to give the same text.
        if (decoded.length <= 96 || !Objects.equals(Base64Codec.encodeUrlSafe(decoded), encoded)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // 64-byte signature followed by the signed payload.
        byte[] payload = kotlin.collections.ArraysKt.copyOfRange(decoded, 64, decoded.length);
        byte[] signature = kotlin.collections.ArraysKt.copyOfRange(decoded, 0, 64);
        byte[] domain = "eldetor-discovery-bootstrap-v1\n".getBytes(kotlin.text.Charsets.UTF_8);
        this.codec.verify(signature, kotlin.collections.ArraysKt.plus(domain, payload));
        // The first 32 payload bytes are the configuration digest; the rest is the policy.
        return new Bootstrap(kotlin.collections.ArraysKt.copyOfRange(payload, 0, 32), kotlin.collections.ArraysKt.copyOfRange(payload, 32, payload.length));
    }

    public final byte[] verifyConfiguration(Bootstrap bootstrap, byte[] body) throws GeneralSecurityException {
        int length = body.length;
        // Accepts 69 to 131140 bytes: a 4-byte magic plus a 64-byte signature plus at least one
        // payload byte.
        if (69 > length || length >= 131141) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        byte[] magic = kotlin.collections.ArraysKt.copyOfRange(body, 0, 4);
        byte[] expected = "DCF1".getBytes(kotlin.text.Charsets.US_ASCII);
        if (!Arrays.equals(magic, expected)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The digest covers the whole body, magic and signature included, and is compared in
        // constant time.
        if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(body), bootstrap.getDigest())) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // 4-byte magic, 64-byte signature, then the signed configuration.
        byte[] payload = kotlin.collections.ArraysKt.copyOfRange(body, 68, body.length);
        byte[] signature = kotlin.collections.ArraysKt.copyOfRange(body, 4, 68);
        byte[] domain = "eldetor-full-configuration-v1\n".getBytes(kotlin.text.Charsets.UTF_8);
        this.codec.verify(signature, kotlin.collections.ArraysKt.plus(domain, payload));
        return payload;
    }

    public static final class Bootstrap {
        public final byte[] digest;
        public final byte[] policy;

        /**
         * Copies made here and in each getter keep callers from changing the stored arrays.
         */
        public Bootstrap(byte[] digest, byte[] policy) {
            this.digest = Arrays.copyOf(digest, digest.length);
            this.policy = Arrays.copyOf(policy, policy.length);
        }

        public final byte[] getDigest() {
            byte[] copy = this.digest;
            return Arrays.copyOf(copy, copy.length);
        }

        public final byte[] getPolicy() {
            byte[] copy = this.policy;
            return Arrays.copyOf(copy, copy.length);
        }
    }
}
