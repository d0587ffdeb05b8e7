package app.session;

import app.anime.RelaySnapshot;
import app.anime.ServiceException;

import com.eldetor.app.network.EndpointResolution;
import com.eldetor.app.network.TransportFailure;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.CancellationException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The steps of SessionClient's negotiation and request flow that are not tied to one client: what
 * goes into the negotiate request besides the device fields, the endpoint loop of a negotiation,
 * the region proof carried by a request, and how a failed reply or send is judged.
 */
public final class RegionAccessHelper {
    private RegionAccessHelper() {
    }

    /**
     * When the challenge offers relay_version 1 and a relay snapshot is adopted, the request names
     * that snapshot, so the server can answer with a session bound to the private relays.
     */
    public static void applyChallenge(JSONObject challenge, JSONObject request, RelaySnapshot pins)
            throws JSONException {
        if (challenge.optInt("relay_version", 0) >= 1 && pins != null) {
            request.put("relay_snapshot_version", pins.getVersion()).put("relay_token", pins.getToken());
        }
    }

    public static void finalizePayload$default(JSONObject request, Function1 signer, int mask, Object marker)
            throws JSONException {
        finalizePayload(request, (mask & 2) != 0 ? DeviceIdentity.INSTANCE.getSigner() : signer);
    }

    /**
     * Signs the finished request with the device key over RequestCanonicalizer's string: the
     * challenge id, nonce, wrapped key and public key, then the markers of the signing version,
     * fingerprint and platform the request claims.
     */
    public static void finalizePayload(JSONObject request, Function1 signer) throws JSONException {
        String base = "eldetor-negotiate-v2\n" + request.optString("challenge_id") + "\n"
                + request.optString("nonce") + "\n" + request.optString("wrapped_key") + "\n"
                + request.optString("device_public_key");
        String canonical = RequestCanonicalizer.build(base, request.optInt("request_signature_version", 0),
                request.optString("device_fingerprint"), request.optString("client_platform"));
        request.put("device_signature", (String) signer.invoke(canonical.getBytes(Charsets.UTF_8)));
    }

    /** The reply binds the session to the adopted relay snapshot. */
    public static boolean hasPrivateRelays(JSONObject negotiated) {
        return negotiated.optLong("relay_snapshot_version", 0L) > 0L;
    }

    /**
     * Tries the resolved endpoints in order, at most maxAttempts of them. The first reply that
     * negotiate accepts goes to onSuccess and resets the breaker. A transport failure marks the
     * endpoint and moves on; a refusal from the server itself ends the loop. When every endpoint
     * failed, the breaker trips, so no negotiation is tried for a while.
     */
    public static void runNegotiation$default(Function0 resolve, Function0 active, Function2 attempt,
            Function1 onFailure, Function3 onSuccess, Function0 resetBreaker, Integer maxAttempts, int mask,
            Object marker) {
        runNegotiation(resolve, active, attempt, onFailure, onSuccess, resetBreaker,
                (mask & 64) != 0 ? SessionClient.MAX_ATTEMPTS : maxAttempts);
    }

    public static void runNegotiation(Function0 resolve, Function0 active, Function2 attempt, Function1 onFailure,
            Function3 onSuccess, Function0 resetBreaker, int maxAttempts) {
        EndpointResolution resolution = (EndpointResolution) resolve.invoke();
        Exception last = null;
        int tried = 0;
        for (String endpoint : resolution.getEndpoints()) {
            if (tried++ >= maxAttempts) {
                break;
            }
            if (!(Boolean) active.invoke()) {
                throw new CancellationException();
            }
            JSONObject negotiated;
            try {
                negotiated = (JSONObject) attempt.invoke(endpoint, resolution);
            } catch (CancellationException | BusinessException e) {
                throw e;
            } catch (Exception e) {
                if (!isTransportFailure(e)) {
                    throw RegionAccessHelper.<RuntimeException>rethrow(e);
                }
                onFailure.invoke(endpoint);
                last = e;
                continue;
            }
            onSuccess.invoke(endpoint, resolution, negotiated);
            resetBreaker.invoke();
            return;
        }
        if (last == null) {
            throw new IllegalStateException("Check failed.");
        }
        SessionClient.circuitBreaker.refreshDeadline();
        throw RegionAccessHelper.<RuntimeException>rethrow(last);
    }

    private static boolean isTransportFailure(Exception e) {
        if (e instanceof IOException || e instanceof TransportFailure) {
            return true;
        }
        if (e instanceof ServiceException) {
            int code = ((ServiceException) e).getCode();
            return code == 502 || code == 503 || code == 504;
        }
        return false;
    }

    /**
     * Sends path with the stored region proof, if any. A region challenge in reply fetches a
     * fresh proof through proofFetcher (given the rejected proof, the challenge and the verifying
     * endpoint) and sends once more with it.
     */
    public static JSONObject requestWithRegion(String path, String proof, Function1 send, Function3 proofFetcher) {
        try {
            return (JSONObject) send.invoke(withProof(path, proof));
        } catch (ChallengeRequired required) {
            String fresh = (String) proofFetcher.invoke(proof, required.getChallenge(), required.getEndpoint());
            return (JSONObject) send.invoke(withProof(path, fresh));
        }
    }

    private static String withProof(String path, String proof) {
        if (proof == null || proof.isEmpty()) {
            return path;
        }
        try {
            return path + (path.indexOf('?') >= 0 ? "&" : "?") + "region_proof=" + URLEncoder.encode(proof, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Renegotiate when the session's transport no longer holds: its relay pin is gone or its
     * resolution is stale. QA endpoint-only builds keep their session.
     */
    public static boolean shouldRetryOnPolicyChange(boolean qaEndpointOnly, Function0 runtimeCheck) {
        return !qaEndpointOnly && !(Boolean) runtimeCheck.invoke();
    }

    /** A GET that failed in transport may run again on a freshly resolved endpoint. */
    public static boolean isSessionRecoverable(Exception e) {
        return e instanceof IOException || e instanceof TransportFailure;
    }

    /** Only reads are repeated, and only after a gateway error. */
    public static boolean isRetryableGet(String method, Exception e) {
        if (!"GET".equals(method) || !(e instanceof ServiceException)) {
            return false;
        }
        int code = ((ServiceException) e).getCode();
        return code == 502 || code == 503 || code == 504;
    }

    /**
     * The typed error of a non-2xx reply: its code, message, Retry-After and the playback cooldown
     * fields of a retry refusal. A 403 with a code ending in _blocked is a BlockedException.
     */
    public static BusinessException parseErrorResponse(int status, String body) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        String code = json.optString("code");
        String message = json.optString("error", json.optString("message"));
        if (status == 403 && code.endsWith("_blocked")) {
            return new BlockedException(code, message);
        }
        return new BusinessException(status, json.optLong("retry_after", 0L), code, message,
                json.optInt("cooldown_seconds", 0), json.optInt("max_retries", 0), json.optInt("attempts_used", 0),
                json.optLong("cooldown_until", 0L), json.has("retry_after"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
