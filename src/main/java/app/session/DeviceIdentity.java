package app.session;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's P-256 key pair, made once per process, and the device credential the server issues
 * at negotiation. signRequest signs with the private key (SHA256withECDSA, standard Base64 out).
 * The credential lives in a CredentialCache, so only one caller at a time negotiates without a
 * valid one.
 */
public final class DeviceIdentity {
    public static final DeviceIdentity INSTANCE = new DeviceIdentity();

    private final CredentialCache credentials = new CredentialCache(null, 1, null);
    private KeyPair keyPair;

    private DeviceIdentity() {
    }

    private synchronized KeyPair keys() {
        if (keyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                keyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return keyPair;
    }

    /** The X.509 encoding of the public key. */
    public final byte[] getPublicKey() {
        return keys().getPublic().getEncoded();
    }

    public final Function1<byte[], String> getSigner() {
        return this::signRequest;
    }

    public final String signRequest(byte[] input) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keys().getPrivate());
            signature.update(input);
            return SignedEnvelopeVerifier.INSTANCE.encodeBase64(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs callback with the stored credential, or with an empty one that the callback replaces. */
    public final void obtainCredential(Function0 active, Function1 callback) {
        credentials.runExclusive(active, callback);
    }

    public final CredentialCache.CredentialSnapshot parseCredential(String token) {
        return credentials.store(token);
    }

    public final void invalidateCredential(CredentialCache.CredentialSnapshot credential) {
        credentials.release(credential);
    }

    /**
     * The negotiate request for a verified challenge: the challenge id and nonce, the wrapped
     * session key, this device's public key and platform and, when known, its fingerprint.
     */
    public final JSONObject buildNegotiation(JSONObject challenge, String wrappedKey) throws JSONException {
        ClientRuntimeConfig config = ClientRuntimeConfig.resolveConfig();
        JSONObject request = new JSONObject().put("wire_version", 2)
                .put("challenge_id", challenge.getString("challenge_id"))
                .put("nonce", challenge.optString("nonce"))
                .put("wrapped_key", wrappedKey)
                .put("device_public_key", Base64Codec.encodeStandard(getPublicKey()))
                .put("client_platform", config.getClientPlatform())
                .put("client_version", config.getVersionCode());
        String fingerprint = DeviceFingerprint.INSTANCE.getFingerprint();
        if (!fingerprint.isEmpty()) {
            request.put("device_fingerprint_version", 1).put("device_fingerprint", fingerprint);
        }
        return request;
    }
}
