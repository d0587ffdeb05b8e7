/*
 * Immutable record of one runtime detection event, serialised to JSON for reporting. Each event
 * gets a fresh 32-hex id from a shared SecureRandom and shares a per-process nonce created at
 * class load. It stores wall-clock seconds for the report and boot-relative milliseconds for
 * ageing. The constructor enforces the id format and a positive time, and isRecent lets callers
 * drop events older than a minute.
 */
package app.session;

import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class RuntimeReportEvent {
    public static final EventFactory FACTORY;
    public static final String PROCESS_NONCE;
    public static final SecureRandom RANDOM;
    public final String eventId;
    public final long monotonicAt;
    public final long observedAt;
    public final String processNonce;

    public static final class EventFactory {

        public static final class NonceHexFormatter extends Lambda implements Function1 {
            public static final NonceHexFormatter INSTANCE = new NonceHexFormatter();

            public NonceHexFormatter() {
                super(1);
            }

            public final CharSequence toHex(byte b) {
                String format = String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(b & 255)}, 1));
                Intrinsics.checkNotNullExpressionValue(format, "format(...)");
                return format;
            }

            @Override
            public Object invoke(Object value) {
                return toHex(((Number) value).byteValue());
            }
        }

        public EventFactory(DefaultConstructorMarker marker) {
            this();
        }

        public EventFactory() {
        }

        public static final String nonceOf(EventFactory factory) {
            return factory.generateNonce();
        }

        // 16 random bytes as 32 lowercase hex characters
        public final String generateNonce() {
            byte[] bytes = new byte[16];
            // Draws from the static RANDOM, so every nonce and event id comes from one
            // SecureRandom.
            RuntimeReportEvent.sharedRandom().nextBytes(bytes);
            return kotlin.collections.ArraysKt.joinToString(bytes, "", "", "", -1, "...", NonceHexFormatter.INSTANCE);
        }

        public final RuntimeReportEvent create() {
            // observedAt is epoch seconds by integer division, and monotonicAt is elapsedRealtime
            // in milliseconds. The two clocks are never compared with each other.
            return new RuntimeReportEvent(generateNonce(), RuntimeReportEvent.sharedProcessNonce(), System.currentTimeMillis() / 1000, SystemClock.elapsedRealtime());
        }
    }

    static {
        EventFactory eventFactory = new EventFactory(null);
        FACTORY = eventFactory;
        // RANDOM must be assigned before nonceOf runs, because generateNonce reads it through
        // sharedRandom. In the other order nextBytes would be called on null.
        RANDOM = new SecureRandom();
        // Generated once per class load, so every event from this process carries the same nonce.
        PROCESS_NONCE = EventFactory.nonceOf(eventFactory);
    }

    public static final String sharedProcessNonce() {
        return PROCESS_NONCE;
    }

    public static final SecureRandom sharedRandom() {
        return RANDOM;
    }

    public final JSONObject toJson() {
        try {
            // Only the id, the process nonce and observedAt come from the event; monotonicAt stays
            // local and the other fields are constants.
            return new JSONObject().put("schema", 1).put("event_id", this.eventId).put("process_nonce", this.processNonce).put("observed_at", this.observedAt).put("detector_version", 1).put("evidence_type", "known_injected_agent_image_v1").put("artifact_id", "frida_agent_arm64_v1");
        } catch (Throwable thrown) {
            // A JSONException from put is rethrown unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // true when the given monotonic time is within one minute after this event
    public final boolean isRecent(long now) {
        long monotonic = this.monotonicAt;
        // With monotonicAt 10000, now 69999 is recent, while 70000 and any earlier time such as
        // 9999 are not.
        return now >= monotonic && now - monotonic < 60000L;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RuntimeReportEvent)) {
            return false;
        }
        RuntimeReportEvent runtimeReportEvent = (RuntimeReportEvent) other;
        if (!Intrinsics.areEqual(this.eventId, runtimeReportEvent.eventId) || !Intrinsics.areEqual(this.processNonce, runtimeReportEvent.processNonce) || this.observedAt != runtimeReportEvent.observedAt || this.monotonicAt != runtimeReportEvent.monotonicAt) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (((((this.eventId.hashCode() * 31) + this.processNonce.hashCode()) * 31) + Long.hashCode(this.observedAt)) * 31) + Long.hashCode(this.monotonicAt);
    }

    @Override
    public String toString() {
        String id = this.eventId;
        String nonce = this.processNonce;
        long observed = this.observedAt;
        long monotonic = this.monotonicAt;
        return "RuntimeReportEvent(eventId=" + id + ", processNonce=" + nonce + ", observedAt=" + observed + ", monotonicAt=" + monotonic + ")";
    }

    public RuntimeReportEvent(String eventId, String processNonce, long observedAt, long monotonicAt) {
        Intrinsics.checkNotNullParameter(eventId, "eventId");
        Intrinsics.checkNotNullParameter(processNonce, "processNonce");
        this.eventId = eventId;
        this.processNonce = processNonce;
        this.observedAt = observedAt;
        this.monotonicAt = monotonicAt;
        // Both ids are checked against the pattern [0-9a-f]{32}, the form generateNonce always
        // produces. A failed check throws.
        if (!new kotlin.text.Regex("[0-9a-f]{32}").matches(eventId) || !new kotlin.text.Regex("[0-9a-f]{32}").matches(processNonce)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // observedAt must be positive; zero or a negative value throws the same exception after
        // the fields are set.
        if (observedAt > 0) {
            return;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
