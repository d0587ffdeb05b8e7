/*
 * Checks RSA-signed JSON envelopes against the trust key from the runtime config and returns the
 * signed payload as a JSON object when it is valid and not expired. getPublicKey parses the Base64
 * X.509 key and reuses it until the configured trust key string changes. verifyEnvelope decodes
 * the payload, checks a SHA256withRSA signature over the decoded bytes, then parses them and
 * compares expires_at with the current time in seconds.
 */
package app.session;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignedEnvelopeVerifier {

    public static final SignedEnvelopeVerifier INSTANCE = new SignedEnvelopeVerifier();
    /* Trust key paired with the public key parsed from it. */
    public static volatile kotlin.Pair cachedKey;

    private SignedEnvelopeVerifier() {
    }

    public final PublicKey getPublicKey() {
        try {
            String trustKey = ClientRuntimeConfig.reader.getConfig().getTrustKey();
            kotlin.Pair pair = cachedKey;
            // The cached key is reused only while the configured trust key string is equal, so
            // installing a config with a new key makes the next call parse again.
            if (pair != null && Objects.equals(pair.getFirst(), trustKey)) {
                return (PublicKey) pair.getSecond();
            }
            PublicKey generatePublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeBase64(trustKey)));
            cachedKey = kotlin.TuplesKt.to(trustKey, generatePublic);
            return generatePublic;
        } catch (Throwable thrown) {
            // Rethrows the original checked exception unchanged instead of wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    public final String encodeBase64(byte[] bytes) {
        // Flag 2 is Base64.NO_WRAP, so the output has no line breaks.
        return Base64.encodeToString(bytes, 2);
    }

    public final JSONObject verifyEnvelope(JSONObject envelope) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, JSONException {
        String payload = envelope.getString("payload");
        byte[] payloadBytes = decodeBase64(payload);
        Signature instance = Signature.getInstance("SHA256withRSA");
        instance.initVerify(getPublicKey());
        instance.update(payloadBytes);
        String signature = envelope.getString("signature");
        // The signature covers the decoded payload bytes, not the Base64 text.
        if (instance.verify(decodeBase64(signature))) {
            Charset charset = kotlin.text.Charsets.UTF_8;
            JSONObject document = new JSONObject(new String(payloadBytes, charset));
            // expires_at is in seconds and must be strictly later than now, e.g. expires_at 100 is
            // rejected at 100.9 s since now truncates to 100; both failures throw
            // IllegalStateException.
            if (document.getLong("expires_at") > System.currentTimeMillis() / ((long) 1000)) {
                return document;
            }
            throw new IllegalStateException("签名文档已过期");
        }
        throw new IllegalStateException("签名验证失败");
    }

    public final byte[] decodeBase64(String str) {
        // Uses NO_WRAP; malformed Base64 makes android.util.Base64 throw IllegalArgumentException.
        return Base64.decode(str, 2);
    }

    /* Rethrows checked key exceptions without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
