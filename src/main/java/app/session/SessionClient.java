/*
 * Runs an encrypted, sequenced request protocol against a negotiated endpoint. establishSession
 * creates a random session key, wraps it with the server's RSA key and negotiates a session id,
 * expiry, signing mode and optional transform. ensureSessionAccess renegotiates when policy
 * changes or expiry is near. sendRequest sends each call to a per-route child client when routing
 * is on, and otherwise retries sendResolved under the instance lock. executeRequest seals every
 * call in an AES-GCM frame and turns non-2xx replies into typed exceptions. The session fields are
 * shared mutable state: any failure path resets sessionExpiry to 0 so the next call renegotiates.
 */
package app.session;

import android.os.SystemClock;

import app.update.ApkAsset;

import com.eldetor.app.network.EndpointResolution;
import app.anime.ServiceException;
import com.eldetor.app.network.PinViolationException;
import app.anime.RelayCache;
import app.anime.RelayManager;
import com.eldetor.app.network.RequestGate;
import app.anime.ResourceFetcher;
import com.eldetor.app.network.RetryRunner;
import app.anime.TimeoutGate;
import com.eldetor.app.network.TransportFailure;
import com.eldetor.app.network.TransportReport;
import com.eldetor.app.network.TransportSecurity;
import com.eldetor.app.security.guard.SecurityRuntime;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionClient {
    public static final Companion Companion = new Companion(null);
    public static final int MAX_ATTEMPTS;
    /**
     * One breaker is shared by every instance. establishSession refuses to negotiate while it is
     * tripped, and CircuitBreakerReset clears it through the negotiation runner.
     */
    public static final TimeoutGate circuitBreaker;
    /**
     * Called on a 401 with the token, the query-free path and a probe that re-fetches the account.
     * It is volatile so a handler set on one thread is seen by request threads.
     */
    public volatile Function3 recoveryHandler;
    /**
     * Session expiry in epoch seconds, as returned by the server. Zero, which every failure path
     * writes, makes ensureSessionAccess renegotiate on the next call.
     */
    public long sessionExpiry;
    /**
     * Incremented before each request and reset to 0 on negotiation, so the first request of a
     * session carries seq 1. The response must echo the same value.
     */
    public long requestCounter;
    /**
     * Set from the negotiation reply. A value of 1 makes executeRequest attach a signature over
     * each request's canonical string.
     */
    public int requestSignatureVersion;
    /**
     * Optional extra encoding applied inside the AES-GCM layer. Null means none, and failure paths
     * null it so a fresh spec is negotiated.
     */
    public TransformCodec.Spec transform;
    /**
     * The window bounds come from the endpoint resolution and are passed to runWithinWindow around
     * every request. windowEnd may instead hold the relay cache snapshot version when private
     * relays are in use.
     */
    public long windowStart;
    public long windowEnd;
    public final RelayManager resolver;
    public final ResourceFetcher http;
    /**
     * Only the root client routes. Every child and reporter client is built with false, so routing
     * never nests.
     */
    public final boolean routingEnabled;
    /**
     * Each lazy child keeps its own independent session state, so one route family's failure or
     * renegotiation leaves the others untouched.
     */
    public final Lazy homeClient;
    public final Lazy browseClient;
    public final Lazy watchClient;
    public final Lazy writeClient;
    public final Lazy danmakuClient;
    public final Lazy commentClient;
    public final Lazy libraryClient;
    /**
     * Empty until a negotiation succeeds. resolveBaseUrl then falls back to the home client's URL
     * when routing is on.
     */
    public volatile String baseUrl;
    /**
     * Holds 32 random bytes generated per negotiation. Both directional AES keys and the key proof
     * are derived from it.
     */
    public byte[] sessionKey;
    public String sessionId;
    public CredentialCache.CredentialSnapshot credential;
    /**
     * The same generator supplies session keys and per-request GCM nonces.
     */
    public final SecureRandom random;

    static {
        MAX_ATTEMPTS = 8;
        circuitBreaker = new TimeoutGate(null, 1, null);
    }

    public SessionClient(RelayManager resolver, ResourceFetcher http, boolean routingEnabled) {
        this.resolver = resolver;
        this.http = http;
        this.routingEnabled = routingEnabled;
        // Each route family gets its own session, sharing resolver and transport
        homeClient = LazyKt.lazy(() -> new SessionClient(this.resolver, this.http, false));
        browseClient = LazyKt.lazy(() -> new SessionClient(this.resolver, this.http, false));
        watchClient = LazyKt.lazy(() -> new SessionClient(this.resolver, this.http, false));
        writeClient = LazyKt.lazy(() -> new SessionClient(this.resolver, this.http, false));
        danmakuClient = LazyKt.lazy(() -> new SessionClient(this.resolver, this.http, false));
        commentClient = LazyKt.lazy(() -> new SessionClient(this.resolver, this.http, false));
        libraryClient = LazyKt.lazy(() -> new SessionClient(this.resolver, this.http, false));
        // These empty defaults mean a fresh client has no usable session: its expiry of 0 forces
        // negotiation before the first request.
        baseUrl = "";
        sessionKey = new byte[0];
        sessionId = "";
        credential = new CredentialCache.CredentialSnapshot("", 0L);
        random = new SecureRandom();
    }

    /**
     * Bit 0x20 of mask substitutes DeviceIdentity.signRequest for the signer. sendResolved passes
     * 32, so ordinary requests are always signed by the device identity.
     */
    public static JSONObject executeRequest$default(SessionClient client, String method, String path, JSONObject body,
            String token, Function0 active, Function1 signer, int mask, Object marker) {
        Function1 requestSigner = (mask & 0x20) != 0
                ? (Function1<byte[], String>) DeviceIdentity.INSTANCE::signRequest
                : signer;
        return client.executeRequest(method, path, body, token, active, requestSigner);
    }

    /**
     * Mask bits 4, 8 and 0x10 default the body to null, the token to "" and the cancellation probe
     * to AlwaysTrue.
     */
    public static JSONObject sendWithRefresh$default(SessionClient client, String method, String path,
            JSONObject body, String token, Function0 active, int mask, Object marker) {
        return client.sendWithRefresh(method, path, (mask & 4) != 0 ? null : body, (mask & 8) != 0 ? "" : token,
                (mask & 0x10) != 0 ? AlwaysTrue.INSTANCE : active);
    }

    /**
     * This static pass-through and those below let the helper classes (SessionRetryAction,
     * CircuitBreakerReset, NegotiationErrorHandler, CredentialReporter) call into the client and
     * read or write its session state.
     */
    public static final JSONObject access$executeRequest(SessionClient client, String method, String path,
            JSONObject body, String token, Function0 active, Function1 signer) {
        return client.executeRequest(method, path, body, token, active, signer);
    }

    public static final long access$getSessionExpiry$p(SessionClient client) {
        return client.sessionExpiry;
    }

    public static final TimeoutGate access$getCircuitBreaker$cp() {
        return circuitBreaker;
    }

    public static final ResourceFetcher access$getHttp$p(SessionClient client) {
        return client.http;
    }

    public static final byte[] access$getSessionKey$p(SessionClient client) {
        return client.sessionKey;
    }

    public static final String access$getBaseUrl$p(SessionClient client) {
        return client.baseUrl;
    }

    public static final int access$getRequestSignatureVersion$p(SessionClient client) {
        return client.requestSignatureVersion;
    }

    public static final RelayManager access$getResolver$p(SessionClient client) {
        return client.resolver;
    }

    public static final long access$getWindowStart$p(SessionClient client) {
        return client.windowStart;
    }

    public static final long access$getWindowEnd$p(SessionClient client) {
        return client.windowEnd;
    }

    public static final JSONObject access$negotiateSession(SessionClient client, String endpoint, String wrappedKey,
            CredentialCache.CredentialSnapshot credential, Function0 active) {
        return client.negotiateSession(endpoint, wrappedKey, credential, active);
    }

    public static final void access$fetchCredential(SessionClient client, Function0 active) {
        client.fetchCredential(active);
    }

    public static final void access$establishSession(SessionClient client, CredentialCache.CredentialSnapshot credential,
            Function0 active) {
        client.establishSession(credential, active);
    }

    public static final void access$ensureSessionAccess(SessionClient client, Function0 active) {
        client.ensureSessionAccess(active);
    }

    public static final JSONObject access$sendResolved(SessionClient client, String method, String path,
            JSONObject body, String token, Function0 active) {
        return client.sendResolved(method, path, body, token, active);
    }

    public static final JSONObject access$sendRequest(SessionClient client, String method, String path,
            JSONObject body, String token, Function0 active) {
        return client.sendRequest(method, path, body, token, active);
    }

    public static final void access$setSessionExpiry$p(SessionClient client, long sessionExpiry) {
        client.sessionExpiry = sessionExpiry;
    }

    public static final void access$setBaseUrl$p(SessionClient client, String baseUrl) {
        client.baseUrl = baseUrl;
    }

    public static final void access$setRequestSignatureVersion$p(SessionClient client, int version) {
        client.requestSignatureVersion = version;
    }

    public static final void access$setRequestCounter$p(SessionClient client, long requestCounter) {
        client.requestCounter = requestCounter;
    }

    public static final void access$setCredential$p(SessionClient client, CredentialCache.CredentialSnapshot credential) {
        client.credential = credential;
    }

    public static final void access$setWindowStart$p(SessionClient client, long windowStart) {
        client.windowStart = windowStart;
    }

    public static final void access$setWindowEnd$p(SessionClient client, long windowEnd) {
        client.windowEnd = windowEnd;
    }

    public static final void access$setSessionId$p(SessionClient client, String sessionId) {
        client.sessionId = sessionId;
    }

    public static final void access$setTransform$p(SessionClient client, TransformCodec.Spec transform) {
        client.transform = transform;
    }

    public static final Object access$runWithinWindow(SessionClient client, long start, long end, Function0 block) {
        return client.runWithinWindow(start, end, block);
    }

    /**
     * A blank own URL on the root client is replaced by the home child's URL. Children never
     * route, so the lookup stops after one level and yields "" if nothing is negotiated.
     */
    public final String resolveBaseUrl() {
        String url = baseUrl;
        if (StringsKt.isBlank(url)) {
            if (routingEnabled) {
                url = getHomeClient().resolveBaseUrl();
            } else {
                url = "";
            }
        }
        return url;
    }

    /**
     * Builds, encrypts, optionally signs and posts one frame, then authenticates the reply and
     * maps its status to a JSON object or a typed exception. The caller must already hold a
     * negotiated session, which sendResolved ensures.
     */
    public final JSONObject executeRequest(String method, String path, JSONObject body, String token,
            Function0 active, Function1 signer) {
        try {
            // Checked before the sequence number is consumed, so a cancelled call leaves
            // requestCounter unchanged.
            if (!(Boolean) active.invoke()) {
                throw new CancellationException();
            }
            long seq = this.requestCounter + 1L;
            this.requestCounter = seq;
            long timestamp = System.currentTimeMillis() / 1000;
            // A 12-byte nonce is the GCM IV. The same bytes are fed to the transform and,
            // base64-encoded, to the signature.
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            // Read once so the spec that encodes the request also decodes its reply, even if a
            // failure elsewhere nulls the field meanwhile.
            TransformCodec.Spec currentTransform = transform;
            CacheStateMapper codec = CacheStateMapper.INSTANCE;
            String bodyStr;
            // A null body is sent as an empty byte array.
            if (body == null || (bodyStr = body.toString()) == null) {
                bodyStr = "";
            }
            Charset utf8 = Charsets.UTF_8;
            byte[] bodyBytes = bodyStr.getBytes(utf8);
            byte[] encoded = codec.encodeRequest(method, path, token, bodyBytes);
            // Direction 1 and the sequence number go into the transform, so the same plaintext
            // encodes differently per request.
            if (currentTransform != null) {
                encoded = TransformCodec.INSTANCE.encode(encoded, currentTransform, sessionKey, 1, seq, nonce);
            }

            String currentSessionId = this.sessionId;
            int signatureVersion = requestSignatureVersion;
            byte[] emptySignature = new byte[0];
            int profileId = currentTransform != null ? currentTransform.getProfileId() : 0;
            // The header is built with an empty signature and no ciphertext, then serialized as
            // GCM associated data. This binds session id, seq, timestamp, nonce and profile to the
            // ciphertext without encrypting them.
            CacheStateMapper.Frame frame = new CacheStateMapper.Frame(currentSessionId, seq, timestamp, nonce, signatureVersion,
                    emptySignature, null, profileId, 64, null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is encryption. The request key is derived from the "request" label, so a
            // reply can never be decrypted with the request key.
            cipher.init(1, deriveWireKey("request"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(codec.serializeFrame(1, frame));
            byte[] ciphertext = cipher.doFinal(encoded);
            // Copies the frame, replacing only the ciphertext slot.
            CacheStateMapper.Frame encryptedFrame = CacheStateMapper.Frame.copy$default(frame, null, 0L, 0L, null, 0, ciphertext,
                    null, 0, 223, null);

            // Under signature version 1 the canonical text joins fixed lines with the session id,
            // seq, timestamp, base64 nonce and lowercase hex SHA-256 of the ciphertext, one per
            // line. The signer's base64 result is decoded and stored in the frame's signature
            // slot.
            if (requestSignatureVersion == 1) {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(encryptedFrame.getCiphertext());
                String hashHex = ArraysKt.joinToString(hash, "", "", "", -1, "...", HexSignatureFormatter.INSTANCE);
                String signedSessionId = this.sessionId;
                SignedEnvelopeVerifier envelope = SignedEnvelopeVerifier.INSTANCE;
                String canonical = "eldetor-request-signature-v2\n" +
                        "POST\n" +
                        "/client/request\n" +
                        signedSessionId + "\n" +
                        seq + "\n" +
                        timestamp + "\n" +
                        envelope.encodeBase64(nonce) + "\n" +
                        hashHex;
                byte[] canonicalBytes = canonical.getBytes(utf8);
                byte[] signed = envelope.decodeBase64((String) signer.invoke(canonicalBytes));
                encryptedFrame = CacheStateMapper.Frame.copy$default(encryptedFrame, null, 0L, 0L, null, 0, null, signed, 0,
                        191, null);
            }
            final CacheStateMapper.Frame finalFrame = encryptedFrame;

            // Checked again just before the network call, because hashing and signing can take
            // time.
            if (!(Boolean) active.invoke()) {
                throw new CancellationException();
            }

            CacheStateMapper.Frame responseFrame;
            try {
                // Makes the checked pin failure raised inside the request window catchable below
                if (false) {
                    throw (PinViolationException) null;
                }
                // The packed frame is posted to baseUrl plus /client/request inside the negotiated
                // window. The reply is parsed as a direction-2 frame.
                responseFrame = (CacheStateMapper.Frame) runWithinWindow(windowStart, windowEnd, () -> {
                    CacheStateMapper frameCodec = CacheStateMapper.INSTANCE;
                    return frameCodec.deserializeFrame(ResourceFetcher.fetchBytes$default(http,
                            baseUrl + "/client/request", frameCodec.packFrame(1, finalFrame), false, active, 4, null), 2);
                });
            } catch (PinViolationException pinError) {
                // A pin failure drops the session and transform and evicts the relay entry for
                // this URL. It then marks the endpoint as failed before rethrowing, so the next
                // call renegotiates, possibly elsewhere.
                sessionExpiry = 0L;
                transform = null;
                RelayCache.INSTANCE.blockOrigin(baseUrl);
                this.resolver.noteConnectionFailure(baseUrl);
                throw pinError;
            } catch (IOException ioError) {
                // A transport error resets the session and counts against the endpoint, but leaves
                // the relay cache alone.
                sessionExpiry = 0L;
                transform = null;
                this.resolver.noteConnectionFailure(baseUrl);
                throw ioError;
            } catch (ServiceException statusError) {
                // Gateway errors (502, 503, 504) are treated like transport failures and penalize
                // the endpoint.
                if (statusError.getCode() == 502 || statusError.getCode() == 503
                        || statusError.getCode() == 504) {
                    sessionExpiry = 0L;
                    transform = null;
                    this.resolver.noteConnectionFailure(baseUrl);
                }
                // By operator precedence the 426 case requires isRetryable(), while 401, 409 and
                // 403 always reset the session without penalizing the endpoint.
                if (statusError.getCode() == 401 || statusError.getCode() == 409
                        || statusError.getCode() == 403
                        || statusError.getCode() == 426 && statusError.isRetryable()) {
                    sessionExpiry = 0L;
                    transform = null;
                }
                // A 403 also invalidates the device credential, so the next negotiation obtains a
                // new one.
                if (statusError.getCode() == 403) {
                    DeviceIdentity.INSTANCE.invalidateCredential(credential);
                }
                throw statusError;
            }

            // The reply must echo this request's session id and seq. This rejects replies meant
            // for another request.
            if (!Objects.equals(responseFrame.getSession(), this.sessionId) || responseFrame.getSeq() != seq) {
                throw new IllegalStateException("Check failed.");
            }
            // Allows 60 seconds of clock skew in either direction. Example: with now = 1061 and a
            // reply timestamp of 1000, the difference is 61 and the reply is rejected.
            if (Math.abs(responseFrame.getTimestamp() - System.currentTimeMillis() / 1000) > 60L) {
                throw new IllegalStateException("Check failed.");
            }

            SecretKeySpec wireKey = deriveWireKey("response");
            byte[] responseNonce = responseFrame.getNonce();
            // Mode 2 is decryption, using the response-labelled key and the reply's own nonce.
            // doFinal throws if the header or ciphertext was altered.
            cipher.init(2, wireKey, new GCMParameterSpec(128, responseNonce));
            cipher.updateAAD(codec.serializeFrame(2, responseFrame));
            byte[] decrypted = cipher.doFinal(responseFrame.getCiphertext());

            // A non-zero profile in the reply must match the profile used for the request. A reply
            // profile without a local transform is rejected.
            if (responseFrame.getTransformProfile() != 0) {
                if (currentTransform == null || responseFrame.getTransformProfile() != currentTransform.getProfileId()) {
                    throw new IllegalStateException("Check failed.");
                }
                decrypted = TransformCodec.INSTANCE.decode(decrypted, currentTransform, sessionKey, 2,
                        responseFrame.getSeq(), responseFrame.getNonce());
            }

            // The decrypted payload carries the HTTP-like status and body. Wrapping them as status
            // and body lets the checks below read both.
            Pair tagged = codec.decodeTagged(decrypted);
            JSONObject responseObj = new JSONObject().put("status", ((Number) tagged.getFirst()).intValue())
                    .put("body", new String((byte[]) tagged.getSecond(), utf8));

            // Checked first. A risk restriction is remembered against the token, so
            // enforceBlock rejects later calls for it until it ends, and a backoff is recorded on the shared
            // gate before the exception is thrown.
            BusinessException admission = AdmissionParser.parseAdmission(((Number) tagged.getFirst()).intValue(),
                    responseObj.getString("body"));
            if (admission != null) {
                if (admission instanceof RiskRestricted) {
                    CacheHolder.INSTANCE.getCache().recordRestriction(token, (RiskRestricted) admission);
                }
                if (admission instanceof BackoffException) {
                    BackoffRegistry.INSTANCE.getGate().block((BackoffException) admission);
                }
                throw admission;
            }

            AdmissionError error = AdmissionErrorParser.parse(((Number) tagged.getFirst()).intValue(),
                    responseObj.getString("body"));
            if (error != null) {
                throw error;
            }

            // An update-required 426 clears the session and reports the update URL, but does not
            // throw here. The reply still fails the non-2xx check further down.
            if (((Number) tagged.getFirst()).intValue() == 426) {
                JSONObject updateError;
                try {
                    String errorBodyStr = responseObj.getString("body");
                    updateError = new JSONObject(errorBodyStr);
                } catch (Throwable e) {
                    updateError = null;
                }
                if (Objects.equals(updateError != null ? updateError.optString("error") : null, "client_update_required")
                        || Objects.equals(updateError != null ? updateError.optString("code") : null,
                                "client_update_required")) {
                    this.sessionExpiry = 0L;
                    String updateUrl = updateError.optString("update_url", "");
                    ApkAsset.INSTANCE.report(updateUrl);
                }
            }

            int statusCode = responseObj.getInt("status");
            // Validation errors from account endpoints become AdmissionException only when the
            // field is one of the listed names and the code is non-blank. The message is capped at
            // 300 characters.
            if ((200 > statusCode || statusCode >= 300)
                    && StringsKt.startsWith(path, "/api/v1/account/", false)) {
                JSONObject validationError;
                try {
                    String errorBodyStr = responseObj.getString("body");
                    validationError = new JSONObject(errorBodyStr);
                } catch (Throwable e) {
                    validationError = null;
                }
                if (validationError != null && Arrays.asList("username", "password", "nickname", "email", "code",
                        "invite_code", "avatar", "registration").contains(validationError.optString("field"))) {
                    String code = validationError.optString("code");
                    if (!StringsKt.isBlank(code)) {
                        String field = validationError.optString("field");
                        String code2 = validationError.optString("code");
                        String message = validationError.optString("error");
                        String truncatedMessage = StringsKt.take(message, 300);
                        throw new AdmissionException(field, code2, truncatedMessage);
                    }
                }
            }

            // A 429 on an interaction path becomes InteractionMutedException only when muted_until
            // lies in [1, 253402300800). A missing or zero value falls through to the generic
            // error.
            if (responseObj.getInt("status") == 429 && ApiRouteRules.isInteractionPath(path)) {
                JSONObject muteError;
                long mutedUntil = 0L;
                try {
                    String errorBodyStr = responseObj.getString("body");
                    muteError = new JSONObject(errorBodyStr);
                } catch (Throwable e) {
                    muteError = null;
                }
                if (muteError != null) {
                    mutedUntil = muteError.optLong("muted_until", 0L);
                }
                String muteCode = muteError != null ? muteError.optString("code") : null;
                if (Objects.equals(muteCode, "interaction_muted") && 1L <= mutedUntil && mutedUntil < 253402300800L) {
                    throw new InteractionMutedException(mutedUntil);
                }
            }

            // A region denial travels as status 500 with code region_denied. Its notice is capped
            // at 2000 characters.
            if (responseObj.getInt("status") == 500) {
                JSONObject regionError;
                try {
                    String errorBodyStr = responseObj.getString("body");
                    regionError = new JSONObject(errorBodyStr);
                } catch (Throwable e) {
                    regionError = null;
                }
                if (Objects.equals(regionError != null ? regionError.optString("code") : null, "region_denied")) {
                    String noticeValue = regionError.optString("notice");
                    String truncated = StringsKt.take(noticeValue, 2000);
                    throw new NoticeError(truncated);
                }
            }

            // A 403 carrying region_verification_required becomes ChallengeRequired with the
            // challenge and endpoint taken from the body.
            if (responseObj.getInt("status") == 403) {
                JSONObject challengeError;
                try {
                    String errorBodyStr = responseObj.getString("body");
                    challengeError = new JSONObject(errorBodyStr);
                } catch (Throwable e) {
                    challengeError = null;
                }
                if (Objects.equals(challengeError != null ? challengeError.optString("code") : null,
                        "region_verification_required")) {
                    String challenge = challengeError.optString("challenge");
                    String endpoint = challengeError.optString("endpoint");
                    throw new ChallengeRequired(challenge, endpoint);
                }
            }

            int finalStatus = responseObj.getInt("status");
            // Any other non-2xx status is converted by RegionAccessHelper into the exception to
            // throw.
            if (200 > finalStatus || finalStatus >= 300) {
                int errStatus = responseObj.getInt("status");
                String errBody = responseObj.getString("body");
                throw RegionAccessHelper.parseErrorResponse(errStatus, errBody);
            }

            // A successful body must be a JSON object. An array or plain text throws
            // JSONException.
            String responseBodyStr = responseObj.getString("body");
            return new JSONObject(responseBodyStr);
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException pass out unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    public final SessionClient getDanmakuClient() {
        return (SessionClient) danmakuClient.getValue();
    }

    public final SessionClient getBrowseClient() {
        return (SessionClient) browseClient.getValue();
    }

    public final SessionClient getHomeClient() {
        return (SessionClient) homeClient.getValue();
    }

    public final SessionClient getWriteClient() {
        return (SessionClient) writeClient.getValue();
    }

    public final SessionClient getLibraryClient() {
        return (SessionClient) libraryClient.getValue();
    }

    public final SessionClient getCommentClient() {
        return (SessionClient) commentClient.getValue();
    }

    public final SessionClient getWatchClient() {
        return (SessionClient) watchClient.getValue();
    }

    /**
     * Runs the challenge and negotiate exchange against one endpoint and returns the verified
     * negotiation reply. It allows at most one retry, with a fresh challenge.
     */
    public final JSONObject negotiateSession(String endpoint, String wrappedKey, CredentialCache.CredentialSnapshot credential,
            Function0 active) {
        try {
            int attempt = 0;
            while (attempt < 2) {
                SignedEnvelopeVerifier verifier = SignedEnvelopeVerifier.INSTANCE;
                CacheStateMapper codec = CacheStateMapper.INSTANCE;
                ResourceFetcher fetcher = http;
                String challengeUrl = endpoint + "/client/challenge";
                Charset utf8 = Charsets.UTF_8;
                byte[] emptyBody = "{}".getBytes(utf8);
                // The challenge is posted as a plain-wrapped empty object, and its reply must pass
                // envelope verification. Only wire_version 2 is accepted.
                JSONObject challenge = verifier.verifyEnvelope(codec.toJsonEnvelope(
                        ResourceFetcher.fetchBytes$default(fetcher, challengeUrl, codec.packRaw(emptyBody), false,
                                null, 12, null)));
                if (challenge.getInt("wire_version") != 2) {
                    throw new IllegalStateException("Check failed.");
                }
                JSONObject request = DeviceIdentity.INSTANCE.buildNegotiation(challenge, wrappedKey);
                int signatureVersion;
                // Signing is requested only when the challenge offers version 1. The reply must
                // echo exactly the same version.
                if (challenge.optInt("request_signature_version", 0) == 1) {
                    signatureVersion = 1;
                } else {
                    signatureVersion = 0;
                }
                if (signatureVersion == 1) {
                    request.put("request_signature_version", 1);
                }
                // At security_version 2 or higher the request carries the device credential token.
                // A rejection of that credential triggers the retry path below.
                if (challenge.optInt("security_version", 1) >= 2) {
                    request.put("security_version", 2).put("device_credential", credential.getToken());
                }
                if (challenge.optInt("attestation_version", 0) == 1) {
                    JSONObject integrity = DeviceAttestor.INSTANCE.attest(request);
                    if (integrity != null) {
                        request.put("integrity", integrity);
                    }
                }
                // Transform support is advertised only when the challenge offers version 1 or
                // higher. The resulting spec is parsed from the reply in establishSession.
                if (challenge.optInt("transform_version", 0) >= 1) {
                    request.put("transform_cap", 1);
                }
                // Region answers and the relay cache's current pins are added before the payload
                // is finalized. The body string is taken only after these steps.
                RegionAccessHelper.applyChallenge(challenge, request, RelayCache.INSTANCE.currentPins());
                RegionAccessHelper.finalizePayload$default(request, null, 2, null);
                String requestBody = request.toString();
                if (!(Boolean) active.invoke()) {
                    throw new CancellationException();
                }
                try {
                    ResourceFetcher negotiateFetcher = http;
                    String negotiateUrl = endpoint + "/client/negotiate";
                    byte[] requestBytes = requestBody.getBytes(utf8);
                    JSONObject negotiated = verifier.verifyEnvelope(codec.toJsonEnvelope(
                            ResourceFetcher.fetchBytes$default(negotiateFetcher, negotiateUrl,
                                    codec.packRaw(requestBytes), false, null, 12, null)));
                    String challengeId = request.getString("challenge_id");
                    // A backoff decision in the reply is recorded on the shared gate, so later
                    // gate checks fail until it expires, and then it is thrown.
                    BackoffException backoff = AdmissionParser.parseDeviceAdmission(negotiated, challengeId, wrappedKey);
                    if (backoff != null) {
                        BackoffRegistry.INSTANCE.getGate().block(backoff);
                        throw backoff;
                    }
                    // The fingerprint version must match what was sent. Under version 1 the
                    // fingerprint must be exactly 64 lowercase hex characters.
                    if (negotiated.optInt("device_fingerprint_version", 0)
                            != request.optInt("device_fingerprint_version", 0)) {
                        throw new IllegalStateException("Check failed.");
                    }
                    if (request.optInt("device_fingerprint_version", 0) == 1) {
                        String fingerprint = negotiated.getString("device_fingerprint");
                        if (!new Regex("[0-9a-f]{64}").matches(fingerprint)) {
                            throw new IllegalStateException("Check failed.");
                        }
                    }
                    if (negotiated.optInt("request_signature_version", 0) != signatureVersion) {
                        throw new IllegalStateException("\u8bf7\u6c42\u7b7e\u540d\u534f\u5546\u4e0d\u4e00\u81f4");
                    }
                    return negotiated;
                } catch (ServiceException statusError) {
                    // A 403 under security_version 2 or higher invalidates the credential before
                    // being rethrown.
                    if (statusError.getCode() == 403 && challenge.optInt("security_version", 1) >= 2) {
                        DeviceIdentity.INSTANCE.invalidateCredential(credential);
                    }
                    // A stale credential is retried once with a fresh challenge
                    if (attempt != 0 || statusError.getCode() != 400 && statusError.getCode() != 401
                            || challenge.optInt("security_version", 1) < 2) {
                        throw statusError;
                    }
                    // Example: a 401 on the first round under security_version 2 sets attempt to 1
                    // and fetches a new challenge. A second 400 or 401 fails the attempt test and
                    // is rethrown.
                    attempt++;
                }
            }
            throw new IllegalStateException("\u4f1a\u8bdd\u534f\u5546\u5931\u8d25");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The key is HMAC-SHA256 of the versioned label, keyed by the session key. The 32-byte result
     * becomes an AES-256 key, so the "request" and "response" labels yield independent keys from
     * one session key.
     */
    public final SecretKeySpec deriveWireKey(String label) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        byte[] key = sessionKey;
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] labelBytes = ("eldetor-wire-v2/" + label).getBytes(Charsets.UTF_8);
        byte[] derived = mac.doFinal(labelBytes);
        return new SecretKeySpec(derived, "AES");
    }

    /**
     * Only paths starting with "/" are joined to the base URL, after trailing slashes are trimmed.
     * Example: base "host/" and path "/api" give "host/api"; other strings are returned unchanged.
     */
    public final String resolvePath(String path) {
        return StringsKt.startsWith(path, "/", false)
                ? StringsKt.trimEnd(resolveBaseUrl(), '/') + path
                : path;
    }

    public final void fetchCredential(Function0 active) {
        // establishSession is handed to DeviceIdentity.obtainCredential as the callback for the
        // credential it supplies.
        DeviceIdentity.INSTANCE.obtainCredential(active,
                (Function1<CredentialCache.CredentialSnapshot, Unit>) credential -> {
                    establishSession(credential, active);
                    return Unit.INSTANCE;
                });
    }

    /**
     * Negotiates a new session and, on success, replaces every session field together. It is
     * reached through fetchCredential.
     */
    public final void establishSession(CredentialCache.CredentialSnapshot credential, Function0 active) {
        try {
            BackoffRegistry.INSTANCE.getGate().throwIfBlocked();
            // While the shared breaker is tripped, a 429 is thrown locally and no endpoint is
            // contacted.
            if (circuitBreaker.isExpired()) {
                throw new ServiceException(429, 0L, false);
            }
            byte[] key = new byte[32];
            random.nextBytes(key);
            // The new key is stored before negotiation because the key proof in onNegotiated is
            // checked against this field.
            sessionKey = key;
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            SignedEnvelopeVerifier verifier = SignedEnvelopeVerifier.INSTANCE;
            // RSA-OAEP with SHA-256 for both the digest and MGF1 wraps the key under the server's
            // public key. Only the base64 form is sent.
            rsaCipher.init(1, verifier.getPublicKey(),
                    new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            byte[] encrypted = rsaCipher.doFinal(sessionKey);
            String wrappedKey = verifier.encodeBase64(encrypted);

            // Each endpoint chosen by the runner is negotiated inside its own resolution window,
            // through SessionRetryAction.
            Function2<String, EndpointResolution, JSONObject> negotiateAttempt = (endpoint, resolution) ->
                    (JSONObject) runWithinWindow(resolution.getWindowStart(), resolution.getWindowEnd(),
                            new SessionRetryAction(this, endpoint, wrappedKey, credential, active));

            Function3<String, EndpointResolution, JSONObject, Unit> onNegotiated = (endpoint, resolution, negotiated) -> {
                try {
                    // The server proves it unwrapped the key by returning the lowercase hex
                    // SHA-256 of the session key. A mismatch rejects the whole negotiation.
                    if (negotiated.getInt("wire_version") != 2) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String keyProof = negotiated.getString("key_proof");
                    byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(sessionKey);
                    if (!Objects.equals(keyProof, ArraysKt.joinToString(keyHash, "", "", "", -1, "...", HexByteFormatter.INSTANCE))) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // A credential issued in the reply replaces the one used to negotiate. A blank
                    // value keeps the old one.
                    String credentialToken = negotiated.optString("device_credential", "");
                    this.credential = !StringsKt.isBlank(credentialToken)
                            ? DeviceIdentity.INSTANCE.parseCredential(credentialToken)
                            : credential;
                    requestSignatureVersion = negotiated.optInt("request_signature_version", 0);
                    transform = TransformCodec.INSTANCE.parseSpec(negotiated.optJSONObject("transform"));
                    sessionId = negotiated.getString("session_id");
                    sessionExpiry = negotiated.getLong("expires_at");
                    // The counter restarts so the first request of the new session carries seq 1.
                    requestCounter = 0L;
                    baseUrl = endpoint;
                    windowStart = resolution.getWindowStart();
                    windowEnd = resolution.getWindowEnd();
                    // With private relays, windowEnd holds the relay cache snapshot version.
                    // ensureSessionAccess later checks pins against that value.
                    if (RegionAccessHelper.hasPrivateRelays(negotiated)) {
                        windowEnd = RelayCache.INSTANCE.getSnapshotVersion();
                    }
                    resolver.noteConnectionSuccess(endpoint);
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
                return Unit.INSTANCE;
            };

            // The runner receives the resolver's policy resolution, the per-endpoint attempt, the
            // failure recorder, this success handler and the breaker reset.
            RegionAccessHelper.runNegotiation$default(new ResolvePolicyReference(resolver), active, negotiateAttempt,
                    new ConnectionFailureReference(resolver), onNegotiated, CircuitBreakerReset.INSTANCE, null, 64,
                    null);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final CredentialReporter createReporter() {
        return new CredentialReporter(resolver);
    }

    /**
     * Serialized through RequestGate and this instance's monitor, the same lock sendRequest holds,
     * so negotiation never runs alongside a locked request.
     */
    public final void ensureSession(Function0 active) {
        RequestGate.INSTANCE.run(active, (Function0<Unit>) () -> {
            synchronized (this) {
                ensureSessionAccess(active);
            }
            return Unit.INSTANCE;
        });
    }

    /** After a recoverable transport failure the next request negotiates a fresh session. */
    public final void recover(Function0 active) {
        this.sessionExpiry = 0L;
        ensureSession(active);
    }

    /**
     * Preconditions for any request: the call must not be cancelled, the backoff gate must be open
     * and the security runtime must allow it. Renegotiation happens when forced or when expiry is
     * near.
     */
    public final void ensureSessionAccess(Function0 active) {
        if (!(Boolean) active.invoke()) {
            throw new CancellationException();
        }
        BackoffRegistry backoffRegistry = BackoffRegistry.INSTANCE;
        backoffRegistry.getGate().throwIfBlocked();
        SecurityRuntime.requireAllowed();
        // Under enforced transport security the endpoint policy is re-resolved before the session
        // is judged.
        if (TransportSecurity.isEnforced()) {
            resolver.resolveWithPolicy$tv_release();
        }
        // A listed relay must still hold a valid pin for the recorded snapshot. Any other endpoint
        // must have a recent window start.
        Function0<Boolean> runtimeCheck = () -> {
            RelayCache relayCache = RelayCache.INSTANCE;
            return relayCache.isListed(baseUrl)
                    ? RelayCache.isPinValid$default(relayCache, baseUrl, windowEnd, 0L, 4, null)
                    : TransportSecurity.isRecent$default(TransportSecurity.INSTANCE, windowStart, 0L, 2, null);
        };
        // A policy change or an available relay for the current URL zeroes the expiry, which
        // forces renegotiation just below.
        if (RegionAccessHelper.shouldRetryOnPolicyChange(
                ClientRuntimeConfig.resolveConfig().getQaEndpointOnly(), runtimeCheck)
                || resolver.isRelayAvailable(baseUrl)) {
            this.sessionExpiry = 0L;
        }
        // Renegotiate when the session expires within the next 30 seconds
        if (this.sessionExpiry <= System.currentTimeMillis() / 1000 + 30) {
            fetchCredential(active);
        }
        // Checked again after a possible renegotiation, since negotiation can record a new backoff
        // or change runtime state.
        backoffRegistry.getGate().throwIfBlocked();
        SecurityRuntime.requireAllowed();
    }

    /**
     * Adds recovery to sendWithAdmissionRetry. A business error is always rethrown after any side
     * effects below.
     */
    public final JSONObject sendWithRefresh(String method, String path, JSONObject body, String token,
            Function0 active) {
        try {
            return sendWithAdmissionRetry(method, path, body, token, active);
        } catch (BusinessException exception) {
            // For a blocked error, the check on the shared gate gets the chance to throw its own
            // exception in place of the original one.
            if (exception instanceof BlockedException) {
                GateHolder.INSTANCE.getGate().check();
            }
            if (exception.getStatusCode() == 401) {
                Function3 handler = recoveryHandler;
                if (handler != null) {
                    // The handler receives the token, the path without its query and a probe that
                    // re-fetches the account with the same token and probe.
                    handler.invoke(token, StringsKt.substringBefore(path, '?', path),
                            (Function0<Unit>) () -> {
                                sendRequest("GET", "/api/v1/account", null, token, active);
                                return Unit.INSTANCE;
                            });
                }
            }
            throw exception;
        }
    }

    /**
     * Runs inside the lock and retry loop of sendRequest. It re-checks the gates, makes sure a
     * session exists, then sends with region handling.
     */
    public final JSONObject sendResolved(String method, String path, JSONObject body, String token,
            Function0 active) {
        BackoffRegistry.INSTANCE.getGate().throwIfBlocked();
        CacheHolder.INSTANCE.getCache().enforceBlock(token);
        ensureSessionAccess(active);
        ReportGuard.INSTANCE.attach(this);
        // The encoded public key identifies the stored region proof and is handed to
        // ChallengeCheckAction to obtain a new one.
        String publicKeyEncoded = Base64Codec.encodeStandard(DeviceIdentity.INSTANCE.getPublicKey());
        Function1<String, JSONObject> tryPath = targetPath ->
                executeRequest$default(this, method, targetPath, body, token, active, null, 32, null);
        // RegionAccessHelper.requestWithRegion receives the path, the stored proof, a function
        // that sends a given path, and ChallengeCheckAction for fetching a proof.
        return RegionAccessHelper.requestWithRegion(path, RegionProofStore.INSTANCE.loadProof(publicKeyEncoded), tryPath,
                new ChallengeCheckAction(publicKeyEncoded, active));
    }

    /**
     * The first matching route rule picks a child client and the call restarts there through
     * sendWithRefresh. Children have routing off, so they fall through to the locked send.
     */
    public final JSONObject sendRequest(String method, String path, JSONObject body, String token,
            Function0 active) {
        // Callers without a login pass null: the frame carries an empty token.
        token = token != null ? token : "";
        BackoffRegistry.INSTANCE.getGate().throwIfBlocked();
        CacheHolder.INSTANCE.getCache().enforceBlock(token);

        if (this.routingEnabled && ApiRouteRules.isWatchPost(method, path)) {
            return getWatchClient().sendWithRefresh(method, path, body, token, active);
        }
        if (this.routingEnabled && ApiRouteRules.isWriteAllowed(method, path)) {
            return getWriteClient().sendWithRefresh(method, path, body, token, active);
        }
        if (this.routingEnabled && ApiRouteRules.isLibraryRead(method, path)) {
            return getLibraryClient().sendWithRefresh(method, path, body, token, active);
        }
        if (this.routingEnabled && ApiRouteRules.isCommentRead(method, path)) {
            return getCommentClient().sendWithRefresh(method, path, body, token, active);
        }
        if (this.routingEnabled && ApiRouteRules.isDanmakuRead(method, path)) {
            return getDanmakuClient().sendWithRefresh(method, path, body, token, active);
        }
        // Announcement reads share the comment client's session.
        if (this.routingEnabled && ApiRouteRules.isAnnouncementRead(method, path)) {
            return getCommentClient().sendWithRefresh(method, path, body, token, active);
        }
        if (this.routingEnabled && ApiRouteRules.isBrowseRead(method, path)) {
            return getBrowseClient().sendWithRefresh(method, path, body, token, active);
        }
        if (this.routingEnabled && ApiRouteRules.isHomeRead(method, path)) {
            return getHomeClient().sendWithRefresh(method, path, body, token, active);
        }

        if (!(Boolean) active.invoke()) {
            throw new CancellationException();
        }
        JSONObject result;
        // Holding the instance lock keeps requestCounter, the session key and renegotiation
        // consistent across concurrent calls. Cancellation is checked again after acquiring it.
        synchronized (this) {
            if (!(Boolean) active.invoke()) {
                throw new CancellationException();
            }
            // The flag lives per call, so NegotiationErrorHandler renegotiates at most once within
            // this retry run.
            Ref.BooleanRef renegotiated = new Ref.BooleanRef();
            String sentToken = token;
            result = (JSONObject) RetryRunner.run(active, new NegotiationErrorHandler(renegotiated, this, method),
                    (Function0<JSONObject>) () -> sendResolved(method, path, body, sentToken, active));
        }
        return result;
    }

    /**
     * Retries once after an admission error only if its code is retryable and the shared budget
     * grants a slot. The slot is released with the outcome.
     */
    public final JSONObject sendWithAdmissionRetry(String method, String path, JSONObject body, String token,
            Function0 active) {
        JSONObject result;
        try {
            result = sendRequest(method, path, body, token, active);
        } catch (AdmissionError admissionError) {
            if (!AdmissionRetryBudget.Companion.getInstance().isRetryable(admissionError.getCode())) {
                throw admissionError;
            }
            // The same elapsed-realtime stamp is used to acquire and to release, so the budget can
            // match the pair.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            AdmissionRetryBudget.Companion budget = AdmissionRetryBudget.Companion;
            if (!budget.getInstance().tryAcquire(elapsedRealtime)) {
                throw admissionError;
            }
            try {
                synchronized (this) {
                    // Zeroing the expiry under the lock forces the retried send to negotiate a
                    // fresh session.
                    sessionExpiry = 0L;
                }
                result = sendRequest(method, path, body, token, active);
                budget.getInstance().release(elapsedRealtime, true);
            } catch (Throwable e) {
                // A failed retry still releases its slot, marked unsuccessful, before the error
                // propagates.
                AdmissionRetryBudget.Companion.getInstance().release(elapsedRealtime, false);
                throw e;
            }
        }
        return result;
    }

    public final void setRecoveryHandler(Function3 handler) {
        recoveryHandler = handler;
    }

    public final void fetchLibrary(String token) {
        // Uses a probe that never cancels and discards the reply.
        sendRequest("GET", "/api/v1/library", null, token, AlwaysTrueLibrary.INSTANCE);
    }

    /**
     * QA endpoint-only mode runs the block directly. Otherwise TransportSecurity enforces the
     * window given by start and end.
     */
    public final Object runWithinWindow(long start, long end, Function0 block) {
        return ClientRuntimeConfig.resolveConfig().getQaEndpointOnly()
                ? block.invoke()
                : TransportSecurity.INSTANCE.runWithTimeout(start, end, block);
    }

    public SessionClient(RelayManager resolver, ResourceFetcher http, boolean routingEnabled, int mask,
            DefaultConstructorMarker marker) {
        // Bit 4 of mask defaults routingEnabled to true.
        this(resolver, http, (mask & 4) != 0 ? true : routingEnabled);
    }

    /**
     * Throws any Throwable, including checked ones, without declaring it. The RuntimeException
     * return type only lets call sites write throw rethrow(e) so the compiler sees every path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }

    /**
     * Sends signed security reports through a private non-routing client with the default fetcher.
     * initializeReporter must run first, because every report needs the callback signer and a
     * version-1 session.
     */
    public static final class CredentialReporter {
        /**
         * The signer obtained from DeviceIdentity. It stays null until initializeReporter runs.
         */
        public Function1 callback;
        public final SessionClient owner;
        /**
         * Holds the device public key and is handed to the fetcher together with the signer.
         */
        public byte[] pendingPayload;

        public CredentialReporter(RelayManager resolver) {
            owner = new SessionClient(resolver, ResourceFetcher.Companion.getDefault(), false);
            pendingPayload = new byte[0];
        }

        public static final SessionClient access$getOwner$p(CredentialReporter reporter) {
            return reporter.owner;
        }

        public static final Function1 access$getCallback$p(CredentialReporter reporter) {
            return reporter.callback;
        }

        public final boolean canReportError(PinViolationException error) {
            // Every report kind requires readiness and TransportSecurity's approval for the
            // owner's current base URL.
            return isReady() && TransportSecurity.INSTANCE.isReportableError(access$getBaseUrl$p(owner), error);
        }

        public final boolean canReportValue(TransportReport value) {
            return isReady() && TransportSecurity.INSTANCE.isReportableValue(access$getBaseUrl$p(owner), value);
        }

        public final boolean canReportFailure(TransportFailure error) {
            return isReady() && TransportSecurity.INSTANCE.isReportableFailure(access$getBaseUrl$p(owner), error);
        }

        public final void flushReports() {
            access$getHttp$p(owner).cancelAll();
        }

        /**
         * Ready only with a signer, signature version 1 and an expiry more than 30 seconds ahead.
         * Example: expiry 1000 at now 970 gives 1000 > 1000, which is false, so not ready.
         */
        public final boolean isReady() {
            if (callback != null) {
                int version = access$getRequestSignatureVersion$p(owner);
                boolean ready = true;
                if (version == 1 && access$getSessionExpiry$p(owner) > System.currentTimeMillis() / 1000 + 30) {
                    return ready;
                }
            }
            return false;
        }

        public final Integer getQueuedCount() {
            // Returns the owner fetcher's last recorded status, which reportRuntime clears first.
            return access$getHttp$p(owner).getLastStatus();
        }

        public final JSONObject reportRuntime(RuntimeReportEvent event, Function0 active) {
            access$getHttp$p(owner).clearLastStatus();
            if (!isReady() || !(Boolean) active.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
            // Each signing resets NoopGuard, then delegates to the current callback, read at call
            // time.
            Function1<byte[], String> signer = input -> {
                NoopGuard.INSTANCE.reset();
                Function1 current = access$getCallback$p(this);
                if (current == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                return (String) current.invoke(input);
            };
            // The fetcher is resumed with the key and the signer before the report is posted
            // through executeRequest with an empty token.
            access$getHttp$p(owner).resume(pendingPayload, signer);
            return access$executeRequest(owner, "POST", "/api/v1/security/runtime-report", event.toJson(), "",
                    active, signer);
        }

        public final JSONObject reportTransport(TransportReport value, Function0 active) {
            if (!canReportValue(value) || !(Boolean) active.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
            // The send runs as the callback of TransportSecurity.dispatchTransport for the current
            // base URL. The signer is read when that callback runs.
            return (JSONObject) TransportSecurity.INSTANCE.dispatchTransport(access$getBaseUrl$p(owner), value,
                    (Function0<JSONObject>) () -> {
                        SessionClient client = access$getOwner$p(this);
                        JSONObject report = value.toJson();
                        Function1 signer = access$getCallback$p(this);
                        if (signer == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        return access$executeRequest(client, "POST", "/api/v1/security/transport-report", report,
                                "", active, signer);
                    });
        }

        public final JSONObject reportError(PinViolationException error, Function0 active) throws JSONException {
            if (!canReportError(error) || !(Boolean) active.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
            // The report holds schema 1, the node id, the reason and the pin version, and it must
            // serialize to at most 512 UTF-8 bytes.
            JSONObject report = new JSONObject().put("schema", 1).put("node_id", error.getNodeId())
                    .put("reason", error.getReason()).put("pin_version", error.getPinVersion());
            String reportStr = report.toString();
            byte[] bytes = reportStr.getBytes(Charsets.UTF_8);
            if (bytes.length > 512) {
                throw new IllegalStateException("Check failed.");
            }
            SessionClient client = owner;
            Function1 signer = callback;
            if (signer == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return access$executeRequest(client, "POST", "/api/v1/security/transport-report", report, "", active,
                    signer);
        }

        public final JSONObject reportLocalError(TransportFailure error, Function0 active) throws JSONException {
            if (!canReportFailure(error) || !(Boolean) active.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
            JSONObject report = new JSONObject().put("schema", 1).put("node_id", error.getNodeId())
                    .put("reason", error.getReason()).put("pin_version", error.getPinVersion());
            String reportStr = report.toString();
            byte[] bytes = reportStr.getBytes(Charsets.UTF_8);
            if (bytes.length > 512) {
                throw new IllegalStateException("Check failed.");
            }
            // Same size limit as reportError. The post is wrapped in dispatchLocal for the current
            // base URL.
            return (JSONObject) TransportSecurity.INSTANCE.dispatchLocal(access$getBaseUrl$p(owner), error,
                    (Function0<JSONObject>) () -> {
                        SessionClient client = access$getOwner$p(this);
                        Function1 signer = access$getCallback$p(this);
                        if (signer == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        return access$executeRequest(client, "POST", "/api/v1/security/transport-report", report,
                                "", active, signer);
                    });
        }

        /**
         * Loads the signer and public key, resumes the fetcher and registers the probe with
         * NoopGuard, then negotiates the owner's session. The session must come back with
         * signature version 1, or the call fails.
         */
        public final void initializeReporter(Function0 active) {
            if (!(Boolean) active.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
            DeviceIdentity identity = DeviceIdentity.INSTANCE;
            callback = identity.getSigner();
            pendingPayload = identity.getPublicKey();
            ResourceFetcher fetcher = access$getHttp$p(owner);
            byte[] key = pendingPayload;
            Function1 signer = callback;
            if (signer == null) {
                throw new IllegalStateException("Required value was null.");
            }
            fetcher.resume(key, signer);
            NoopGuard guard = NoopGuard.INSTANCE;
            guard.setActiveProbe(active);
            if (!(Boolean) active.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
            // Negotiates through the owner's credential flow. The callback installed above lets
            // reports be signed once the session is ready.
            access$fetchCredential(owner, active);
            if (access$getRequestSignatureVersion$p(owner) != 1 || !(Boolean) active.invoke()) {
                throw new IllegalStateException("Check failed.");
            }
            // If NoopGuard reports a block, the fresh session is discarded by zeroing its expiry.
            if (guard.isBlocked()) {
                access$setSessionExpiry$p(owner, 0L);
            }
        }
    }
}
