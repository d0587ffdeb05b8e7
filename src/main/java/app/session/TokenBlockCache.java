/*
 * Remembers the last RiskRestricted error per session token, so later requests with that token are
 * refused locally until the restriction ends. Tokens are keyed by their SHA-256 hex. An
 * insertion-ordered map keeps at most 8 entries and evicts the oldest first. recordRestriction
 * stores an absolute expiry on the nowMillis clock, or no expiry for manual or incomplete
 * restrictions. enforceBlock rethrows the stored error until that expiry and drops the entry once
 * it has passed. Both methods synchronize on the instance.
 */
package app.session;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class TokenBlockCache {
    /**
     * Keys are token hashes and values are Entry objects. Insertion order sets the eviction order,
     * and removing a key before putting it moves a re-recorded token to the newest position.
     */
    public final LinkedHashMap entries;
    /**
     * Returns milliseconds. Only comparisons and sums with durations use it, so a monotonic source
     * works.
     */
    public final Function0 nowMillis;

    public TokenBlockCache(Function0 nowMillis) {
        Intrinsics.checkNotNullParameter(nowMillis, "nowMillis");
        this.nowMillis = nowMillis;
        this.entries = new LinkedHashMap();
    }

    public static final class MonotonicClock extends Lambda implements Function0 {
        public static final MonotonicClock INSTANCE = new MonotonicClock();

        public MonotonicClock() {
            super(0);
        }

        @Override
        public final Long invoke() {
            // Monotonic milliseconds from nanoTime. They are not wall-clock time and are only
            // comparable within this process.
            return Long.valueOf(System.nanoTime() / 1000000);
        }
    }

    /**
     * Any failure from getInstance or digest is rethrown unchecked.
     */
    public final String hashToken(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(Charsets.UTF_8));
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            return kotlin.collections.ArraysKt.joinToString(digest, "", "", "", -1, "...", TokenHashFormatter.INSTANCE);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final synchronized void enforceBlock(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        // Blank tokens are never blocked and never recorded.
        if (StringsKt.isBlank(token)) {
            return;
        }
        String key = hashToken(token);
        Entry entry = (Entry) entries.get(key);
        if (entry == null) {
            return;
        }
        // A null expiry blocks forever. Otherwise the error is rethrown while now is below the
        // expiry: with expires 5000, now 4999 throws, and now 5000 removes the entry and returns.
        if (entry.getExpires() == null || ((Number) this.nowMillis.invoke()).longValue() < entry.getExpires()) {
            throw entry.getError();
        }
        entries.remove(key);
    }

    public final synchronized void recordRestriction(String token, RiskRestricted error) {
        Long remainingSeconds;
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(error, "error");
        if (StringsKt.isBlank(token)) {
            return;
        }
        // A remaining time exists only for a timed restriction that has both timestamps. It is
        // clamped to 0 when the end lies before the server time.
        if (!error.getManualBlocked() && error.getRestrictionUntil() != null && error.getServerTime() != null) {
            remainingSeconds = RangesKt.coerceAtLeast(error.getRestrictionUntil().longValue() - error.getServerTime().longValue(), 0L);
        } else {
            remainingSeconds = null;
        }
        // Zero remaining means the restriction is already over. Nothing is stored, and any older
        // entry for this token stays in place.
        if (remainingSeconds == null || remainingSeconds.longValue() != 0) {
            String key = hashToken(token);
            this.entries.remove(key);
            // evict the oldest entries so that at most 8 remain after insertion
            while (this.entries.size() >= 8) {
                LinkedHashMap map = this.entries;
                Set<String> keySet = map.keySet();
                Intrinsics.checkNotNullExpressionValue(keySet, "<get-keys>(...)");
                map.remove(kotlin.collections.CollectionsKt.first((Iterable) keySet));
            }
            // The expiry turns server-relative seconds into the local clock, so skew between
            // device and server does not matter. For example, until 1100, server 1000 and now
            // 50000 give 50000 + 100 * 1000 = 150000.
            this.entries.put(key, new Entry(error, remainingSeconds != null ? Long.valueOf(((Number) this.nowMillis.invoke()).longValue() + (remainingSeconds.longValue() * 1000)) : null));
        }
    }

    public static final class TokenHashFormatter extends Lambda implements Function1 {
        public static final TokenHashFormatter INSTANCE = new TokenHashFormatter();

        public TokenHashFormatter() {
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

    /**
     * Map value that pairs the stored error, rethrown as the same instance every time, with its
     * expiry in nowMillis units or null.
     */
    public static final class Entry {
        public final RiskRestricted error;
        public final Long expires;

        public Entry(RiskRestricted error, Long expires) {
            Intrinsics.checkNotNullParameter(error, "error");
            this.error = error;
            this.expires = expires;
        }

        public final RiskRestricted getError() {
            return this.error;
        }

        public final Long getExpires() {
            return this.expires;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) other;
            if (!Intrinsics.areEqual(this.error, entry.error) || !Intrinsics.areEqual(this.expires, entry.expires)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int hashCode = this.error.hashCode() * 31;
            Long expiresAt = this.expires;
            return hashCode + (expiresAt == null ? 0 : expiresAt.hashCode());
        }

        @Override
        public String toString() {
            RiskRestricted riskRestricted = this.error;
            Long expiresAt = this.expires;
            return "Entry(error=" + riskRestricted + ", expires=" + expiresAt + ")";
        }
    }

    // default-argument constructor: bit 0 of the mask selects the monotonic clock
    public TokenBlockCache(Function0 nowMillis, int mask, DefaultConstructorMarker marker) {
        // CacheHolder passes mask 1, so the nowMillis argument is ignored and MonotonicClock is
        // used.
        this((mask & 1) != 0 ? MonotonicClock.INSTANCE : nowMillis);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
