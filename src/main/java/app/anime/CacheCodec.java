/*
 * Checks and builds the discovery cache state (EndpointConfig). It cleans record text, classifies
 * stored text by its leading marker, verifies a text and binary pair or a record with
 * DiscoveryVerifier, and derives a new state from a verified pair while keeping cached addresses
 * the new digest still accepts. Failed checks throw instead of returning false.
 */
package app.anime;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.session.Base64Codec;

public final class CacheCodec {

    public static final CacheCodec INSTANCE = new CacheCodec();

    /**
     * Copies the text one character at a time, skipping the characters the condition below
     * excludes.
     */
    public final String sanitizeTxt(String txt) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(txt, "txt");

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < txt.length(); i++) {

            char charAt = txt.charAt(i);

            // Quotes and whitespace are dropped from the record text.
            if (charAt != '"' && !kotlin.text.CharsKt.isWhitespace(charAt)) {

                builder.append(charAt);

            }

        }

        String result = builder.toString();

        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(result, "toString(...)");

        return result;

    }

    /**
     * Only for state whose validity window has ended (now >= validUntil). Calls encodeState first,
     * then re-verifies the stored text against the Base64-decoded body, with the stored revision
     * and digest as the baseline.
     */
    public AcceptedDiscoveryConfig seal(EndpointConfig state, byte[] key, long now) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(state, "state");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");

        if (now < state.getLastCheckedAtSec()) {

            throw new IllegalArgumentException("Failed requirement.".toString());

        }

        DiscoveryCacheSerializer.INSTANCE.encodeState(state);

        return new DiscoveryVerifier(key).verifyPair(state.getEnvelope(), Base64Codec.decodeStandard(state.getTransportEnvelope()), now, state.getHighestSequence(), state.getEnvelopeSha256());

    }

    public EndpointConfig validate(EndpointConfig state) {

        try {

            if (state == null) {

                return null;

            }

            // State with no text but a non-empty record is returned as it is.
            if (state.getEnvelope().length() == 0 && state.getPendingBootstrapEnvelope().length() > 0) {

                return state;

            }

            String trim = kotlin.text.StringsKt.trim(state.getEnvelope(), '\"');

            // Text that kotlin.text.StringsKt.startsWith$default matches against DJ1: yields null.
            if (kotlin.text.StringsKt.startsWith(trim, "DJ1:", false)) {

                return null;

            }

            if (kotlin.text.StringsKt.startsWith(trim, "{", false)) {

                // JSON envelope: signature must be non-empty. The payload is decoded from Base64
                // as JSON and must carry the expected purpose and protocol 1, or the method
                // throws. Even a valid envelope returns null.
                JSONObject envelope = new JSONObject(trim);

                String signature = envelope.getString("signature");

                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(signature, "getString(...)");

                if (signature.length() <= 0) {

                    throw new IllegalArgumentException("Failed requirement.".toString());

                }

                String payload = envelope.getString("payload");

                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(payload, "getString(...)");

                byte[] payloadBytes = Base64Codec.decodeStandard(payload);

                JSONObject payloadJson = new JSONObject(new String(payloadBytes, kotlin.text.Charsets.UTF_8));

                if (!kotlin.jvm.internal.Intrinsics.areEqual(payloadJson.getString("purpose"), "eldetor-discovery-v1") || payloadJson.getInt("protocol") != 1) {

                    throw new IllegalArgumentException("Failed requirement.".toString());

                }

                return null;

            }

            if (kotlin.text.StringsKt.startsWith(trim, "DB1:", false)) {

                return state;

            }

            // Any other form is rejected with an exception.
            throw new IllegalArgumentException("未知寻址缓存协议");

        } catch (Throwable undeclared) {

            // Rethrows the caught Throwable unchanged, with no wrapping, so a checked exception
            // also leaves a method that declares none.
            throw rethrow(undeclared);

        }

    }

    public DiscoveryBinaryDocument decode(EndpointConfig state, byte[] key) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");

        // Returns null when there is no state or the record is empty, without verifying anything.
        if (state == null || state.getPendingBootstrapEnvelope().length() == 0) {

            return null;

        }

        DiscoveryBinaryDocument document = new DiscoveryVerifier(key).verifyRecord(state.getPendingBootstrapEnvelope(), state.getPendingBootstrapCheckedAtSec(), state.getHighestSequence());

        // The verified record must have policy mode enforce and a policy version above the stored
        // revision. For example, stored revision 5 with version 5 throws, and version 6 passes.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(document.getPolicy().getMode(), "enforce") || document.getPolicy().getSerial() <= state.getHighestSequence()) {

            throw new IllegalArgumentException("Failed requirement.".toString());

        }

        return document;

    }

    public EndpointConfig buildState(String txt, byte[] body, byte[] key, long now, EndpointConfig previous) {

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(txt, "txt");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(body, "body");

        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(key, "key");

        // Refuses to rebuild while the previous state is still valid. A missing previous state is
        // verified against revision 0 and an empty digest.
        if (previous != null && now < previous.getLastCheckedAtSec()) {

            throw new IllegalArgumentException("Failed requirement.".toString());

        }

        AcceptedDiscoveryConfig accepted = new DiscoveryVerifier(key).verifyPair(txt, body, now, previous != null ? previous.getHighestSequence() : 0L, (previous == null || previous.getEnvelopeSha256() == null) ? "" : previous.getEnvelopeSha256());

        String previousKey = previous != null ? previous.getPreferredBaseUrl() : null;

        if (previousKey == null) {

            previousKey = "";

        }

        // The previous key is kept only if the newly verified document still lists it among its
        // endpoints; otherwise it becomes empty.
        if (!accepted.getDocument().getEndpoints().contains(previousKey)) {

            previousKey = "";

        }

        EndpointConfig endpointConfig = new EndpointConfig(txt, accepted.getDocument().getPolicy().getSerial(), accepted.getDigest(), now, previousKey, null, Base64Codec.encodeStandard(body), accepted.getDocument().getPolicy().getSerial(), accepted.getDigest(), now, now, null, 0L, 6176, null);

        Map keptEntries = kotlin.collections.MapsKt.emptyMap();

        Map entries;

        if (previous != null && (entries = previous.getAddressCache()) != null) {

            keptEntries = new LinkedHashMap();

            for (Map.Entry entry : (Set<Map.Entry>) entries.entrySet()) {

                CachedApiAddress cachedApiAddress = (CachedApiAddress) entry.getValue();

                // Each previous cached address is kept only if isValid accepts it for the new
                // digest, the policy window and now.
                if (cachedApiAddress.isValid(accepted.getDigest(), accepted.getDocument().getPolicy().getExpiresAt(), now)) {

                    keptEntries.put(entry.getKey(), cachedApiAddress);

                }

            }

        }

        // Returns a copy that carries the filtered entries, and calls encodeState on it first.
        EndpointConfig endpointConfigCopyWithDefaults = EndpointConfig.copy(endpointConfig, null, 0L, null, 0L, null, keptEntries, null, 0L, null, 0L, 0L, null, 0L, 8159, null);

        DiscoveryCacheSerializer.INSTANCE.encodeState(endpointConfigCopyWithDefaults);

        return endpointConfigCopyWithDefaults;

    }

    /**
     * Throws the given Throwable cast to T, so the compiler treats it as unchecked; the return
     * type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {

        throw (T) thrown;

    }

}
