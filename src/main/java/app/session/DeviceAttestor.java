/*
 * Produces a hardware-backed attestation for a server challenge, or null when that is not
 * possible. attest hashes three fields of the proof with ChallengeDigest and uses the digest as
 * the attestation challenge of a fresh EC key in the Android keystore. It then reads back the
 * certificate chain, Base64-encodes it, and signs the same digest with the new private key. The
 * shared rateLimiter is consulted before any work and is extended after every failure. The
 * temporary key entry is removed on every path.
 */
package app.session;

import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceAttestor {
    public static final DeviceAttestor INSTANCE = new DeviceAttestor();
    /**
     * Shared by all calls. attest reads it at the start and extends it in its catch block, so
     * repeated failures keep further attempts suppressed.
     */
    public static final CooldownTimer rateLimiter = new CooldownTimer();

    public final synchronized JSONObject attest(JSONObject proof) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Returns null without touching the keystore on API levels below 24, where attestation
        // challenges are unavailable, and while the cooldown runs.
        if (Build.VERSION.SDK_INT < 24 || rateLimiter.isCoolingDown(SystemClock.elapsedRealtime())) {
            return null;
        }
        // These two calls sit outside the try block, so a keystore failure here reaches the caller
        // as a declared exception and does not extend the cooldown.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // A random suffix gives every call a new alias, so a new key never lands on an existing
        // entry; the finally block deletes it again.
        String alias = "eldetor-attestation-v1-" + UUID.randomUUID();
        try {
            String string = proof.getString("challenge_id");
            String string2 = proof.getString("device_public_key");
            String string3 = proof.getString("wrapped_key");
            // A missing field makes getString throw, and the catch block below turns that into a
            // cooldown and a null result.
            byte[] challenge = ChallengeDigest.challengeDigest(string, string2, string3);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            // Builds a P-256 key with SHA-256 digests whose certificate embeds the 32-byte
            // challenge digest.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, 12).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").setAttestationChallenge(challenge).build();
            kpg.initialize(spec);
            KeyPair pair = kpg.generateKeyPair();
            Certificate[] certs = ks.getCertificateChain(alias);
            // The attestation chain must hold between 2 and 6 certificates
            int length = certs.length;
            if (2 > length || length >= 7) {
                throw new IllegalStateException("Check failed.");
            }
            // Each certificate is DER-encoded and then Base64-encoded, keeping the order returned
            // by the keystore.
            ArrayList arrayList = new ArrayList(certs.length);
            for (Certificate certificate : certs) {
                SignedEnvelopeVerifier signedEnvelopeVerifier = SignedEnvelopeVerifier.INSTANCE;
                byte[] encoded = certificate.getEncoded();
                arrayList.add(signedEnvelopeVerifier.encodeBase64(encoded));
            }
            // Limit the total size of the encoded chain
            int total = 0;
            Iterator iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                total += ((String) iterator.next()).length();
            }
            // Only the Base64 character counts are summed, so three certificates of 9000
            // characters each (27000) fail this check.
            if (total > 24576) {
                throw new IllegalStateException("Check failed.");
            }
            // Signing the same digest with the attested private key ties the signature to the
            // returned chain.
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(pair.getPrivate());
            sig.update(challenge);
            byte[] encodeBase64 = sig.sign();
            return new JSONObject().put("chain", new JSONArray(arrayList)).put("signature", SignedEnvelopeVerifier.INSTANCE.encodeBase64(encodeBase64));
        } catch (Exception e) {
            rateLimiter.extendCooldown(SystemClock.elapsedRealtime());
            return null;
        } finally {
            // Runs on success and on failure alike; any error while deleting the entry is caught
            // and not rethrown.
            try {
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                }
            } catch (Throwable th) {
            }
        }
    }
}
