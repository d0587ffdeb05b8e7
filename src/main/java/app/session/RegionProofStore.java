package app.session;

import app.anime.ResourceFetcher;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Region proofs by device key id, kept for the process. getProof answers a region challenge: it
 * drops the proof the server rejected, signs the challenge with the device key, posts it to the
 * verifying endpoint and keeps the proof that comes back.
 */
public final class RegionProofStore {
    public static final RegionProofStore INSTANCE = new RegionProofStore();

    private final Map<String, String> proofs = new HashMap<>();

    private RegionProofStore() {
    }

    public final synchronized String loadProof(String keyId) {
        return proofs.get(keyId);
    }

    public final String getProof(String keyId, String rejected, String challenge, String endpoint, Function0 active) {
        synchronized (this) {
            if (rejected != null && rejected.equals(proofs.get(keyId))) {
                proofs.remove(keyId);
            }
        }
        try {
            JSONObject request = new JSONObject().put("challenge", challenge).put("device_public_key", keyId)
                    .put("signature", DeviceIdentity.INSTANCE.signRequest(challenge.getBytes(Charsets.UTF_8)));
            byte[] reply = ResourceFetcher.fetchBytes$default(ResourceFetcher.Companion.getDefault(), endpoint,
                    request.toString().getBytes(Charsets.UTF_8), false, active, 4, null);
            String proof = new JSONObject(new String(reply, Charsets.UTF_8)).getString("proof");
            if (proof.isEmpty()) {
                throw new IllegalStateException("Check failed.");
            }
            synchronized (this) {
                proofs.put(keyId, proof);
            }
            return proof;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
