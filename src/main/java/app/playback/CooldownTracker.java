/*
 * Keeps, per string key, a count of failed attempts and an optional cooldown deadline, and turns
 * failures and server retry directives into PlaybackRetryFailureOutcome values. Entries live in an
 * access-ordered LinkedHashMap capped at maxEntries, and every public mutator or reader takes the
 * single lock object before touching it or the mutable policy. The helpers activeEntry, prune,
 * remainingMs, remainingSecondsAt and applyDirectivePolicy take no lock and rely on callers
 * already holding it. Expired cooldowns are dropped lazily when an entry is read or pruned, which
 * also forgets its attempt count.
 */
package app.playback;

import app.anime.PlaybackRetryPolicy;
import app.anime.RetryDirective;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Tracks retry attempts and cooldowns per key so the player can enforce local backoff rules.
 */
public final class CooldownTracker {
    public static final int DEFAULT_CAPACITY = 8;

    /**
     * Supplies the current time in milliseconds as a Number; every deadline is compared against
     * this same clock, so entries must never be mixed with times from another source.
     */
    public final Function0 clock;
    public final int maxEntries;
    public final Object lock;
    public final LinkedHashMap entries;
    /**
     * Current retry limit and cooldown length, replaced as a whole by applyDirectivePolicy and
     * updatePolicy while the lock is held.
     */
    public PlaybackRetryPolicy policy;

    public CooldownTracker(PlaybackRetryPolicy config, Function0 clockMillis, int maxEntries) {
        this.clock = clockMillis;
        this.maxEntries = maxEntries;
        if (maxEntries < 1) 
           throw new IllegalArgumentException("maxEntries must be >= 1");
         this.lock = new Object();
        // Access order, so the least recently used keys come first.
        this.entries = new LinkedHashMap(16, 0.75f, true);
        // Out-of-range values in the given config fall back to the default config's values.
        this.policy = this.resolvePolicy(config, PlaybackRetryPolicy.Companion.getDefault());
    }

    public CooldownTracker(PlaybackRetryPolicy channelConfig, Function0 function0, int i, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        // Kotlin default-argument entry point: mask bit 1 uses the default config, bit 2 the
        // monotonic clock, bit 4 a cap of 256 entries; for example mask 6 keeps the given config
        // but uses the monotonic clock and 256.
        this((i2 & 1) != 0 ? PlaybackRetryPolicy.Companion.getDefault(): channelConfig, (i2 & 2) != 0 ? MonotonicClock.INSTANCE: function0, (i2 & 4) != 0 ? 256 : i);
    }

    /** Returns the entry for the key, dropping it once its cooldown has passed. */
    public final Entry activeEntry(String key, long nowMs) {
        if (StringsKt.isBlank(key)) {
            return null;
        }
        // A get on an access-ordered map moves the key to the most recently used end, which
        // affects which key prune evicts.
        Entry entry = (Entry) entries.get(key);
        if (entry == null) {
            return null;
        }
        // A deadline of 0 means no cooldown, so entries that only count attempts stay; once now
        // reaches the deadline the whole entry, attempt count included, is removed.
        if (entry.getCooldownUntilMs() > 0L && nowMs >= entry.getCooldownUntilMs()) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    /**
     * True when the key has no running cooldown; an entry with attempts below the limit and no
     * deadline still returns true.
     */
    public final boolean canRetry(String key) {
        boolean allowed;
        synchronized (lock) {
            allowed = remainingMs(key, ((Number) clock.invoke()).longValue()) == 0L;
        }
        return allowed;
    }

    /** Removes expired entries, then evicts until the map fits maxEntries, preferring entries not in cooldown. */
    public final void prune(long nowMs) {
        // First pass drops every entry whose cooldown has expired.
        Iterator iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry entry = (Entry) ((Map.Entry) iterator.next()).getValue();
            if (entry.getCooldownUntilMs() > 0L && nowMs >= entry.getCooldownUntilMs()) {
                iterator.remove();
            }
        }
        // Iteration runs from least to most recently used, so the first entry not in cooldown is
        // the oldest idle one; if every entry is cooling down, the least recently used entry is
        // evicted anyway.
        while (entries.size() > maxEntries) {
            String victim = null;
            for (Object item : entries.entrySet()) {
                Map.Entry mapEntry = (Map.Entry) item;
                if (((Entry) mapEntry.getValue()).getCooldownUntilMs() <= nowMs) {
                    victim = (String) mapEntry.getKey();
                    break;
                }
            }
            if (victim == null) {
                victim = (String) CollectionsKt.first(entries.keySet());
            }
            entries.remove(victim);
        }
    }

    /** Delay until the remaining cooldown crosses the next whole second, between 50 and 1000 ms. */
    public final long nextTickDelayMs(String key) {
        long delay;
        synchronized (lock) {
            long remaining = remainingMs(key, ((Number) clock.invoke()).longValue());
            delay = 0L;
            // No cooldown gives 0, meaning no tick needs scheduling.
            if (remaining > 0L) {
                long partial = remaining % 1000L;
                // Remaining 2300 ms gives 300, exactly 2000 gives 1000 rather than 0, and 20 is
                // raised to the 50 ms floor.
                delay = RangesKt.coerceIn(partial == 0L ? 1000L : partial, 50L, 1000L);
            }
        }
        return delay;
    }

    /** Applies server-reported attempts and cooldown without counting a new failure. */
    public final PlaybackRetryFailureOutcome applyServerDirective(String key, RetryDirective directive) {
        synchronized (lock) {
            long now = ((Number) clock.invoke()).longValue();
            if (directive != null) {
                // The policy takes the directive's in-range limits even when the key is blank or
                // nothing else changes.
                applyDirectivePolicy(directive);
            }
            Entry entry = activeEntry(key, now);
            // The entry is created or changed only for a nonblank key and a directive that carries
            // an attempt count or a retry-after value.
            if (!StringsKt.isBlank(key) && directive != null
                    && (directive.getRetryAfterSeconds() > 0 || directive.getAttemptsUsed() > 0)) {
                if (entry == null) {
                    // Mask 3 replaces both arguments with their defaults, giving zero attempts and
                    // no deadline.
                    entry = new Entry(0, 0L, 3, null);
                    entries.put(key, entry);
                }
                if (directive.getAttemptsUsed() > 0) {
                    entry.setAttemptsUsed(directive.getAttemptsUsed());
                }
                if (directive.getRetryAfterSeconds() > 0) {
                    // Retry-after is clamped to 1..3600 seconds; a value of 7200 becomes a
                    // deadline of now + 3,600,000 ms.
                    entry.setCooldownUntilMs(RangesKt.coerceIn(directive.getRetryAfterSeconds(), 1, 3600) * 1000L + now);
                }
                // Pruning can evict this entry when the map is over capacity, so the remaining
                // time is reread from the map rather than from the local entry.
                prune(now);
                int remaining = remainingSecondsAt(key, now);
                return new PlaybackRetryFailureOutcome(entry.getAttemptsUsed(), policy.getMaxRetries(),
                        policy.getCooldownSeconds(), remaining, remaining > 0, directive.getCooldownRejected(),
                        directive.getMessage());
            }
            // No stored state changes here; the outcome reports any cooldown already running but
            // always says no cooldown was entered and no rejection occurred.
            int remaining = remainingSecondsAt(key, now);
            String message = directive != null ? directive.getMessage() : null;
            return new PlaybackRetryFailureOutcome(entry != null ? entry.getAttemptsUsed() : 0, policy.getMaxRetries(),
                    policy.getCooldownSeconds(), remaining, false, false, message == null ? "" : message);
        }
    }

    /** Counts a failed attempt and starts a cooldown once the retry limit is reached or the server asks for one. */
    public final PlaybackRetryFailureOutcome recordFailure(String key, RetryDirective directive) {
        synchronized (lock) {
            long now = ((Number) clock.invoke()).longValue();
            if (directive != null) {
                applyDirectivePolicy(directive);
            }
            String message;
            // A blank key stores nothing and reports zero attempts and no cooldown.
            if (StringsKt.isBlank(key)) {
                message = directive != null ? directive.getMessage() : null;
                return new PlaybackRetryFailureOutcome(0, policy.getMaxRetries(), policy.getCooldownSeconds(), 0, false,
                        directive != null && directive.getCooldownRejected(), message == null ? "" : message);
            }
            Entry entry = activeEntry(key, now);
            if (entry == null) {
                entry = new Entry(0, 0L, 3, null);
                entries.put(key, entry);
            }
            if (directive != null) {
                // A positive server count replaces the local count; otherwise the local count goes
                // up by one.
                entry.setAttemptsUsed(directive.getAttemptsUsed() > 0 ? directive.getAttemptsUsed() : entry.getAttemptsUsed() + 1);
                // A server retry-after takes priority over the local limit; only without it does
                // reaching maxRetries start a policy cooldown.
                if (directive.getRetryAfterSeconds() > 0) {
                    entry.setCooldownUntilMs(RangesKt.coerceIn(directive.getRetryAfterSeconds(), 1, 3600) * 1000L + now);
                } else if (entry.getAttemptsUsed() >= policy.getMaxRetries()) {
                    entry.setCooldownUntilMs(policy.getCooldownSeconds() * 1000L + now);
                }
            } else {
                entry.setAttemptsUsed(entry.getAttemptsUsed() + 1);
                // With maxRetries 3 and two earlier failures, this third failure sets the deadline
                // to now + cooldownSeconds * 1000.
                if (entry.getAttemptsUsed() >= policy.getMaxRetries()) {
                    entry.setCooldownUntilMs(policy.getCooldownSeconds() * 1000L + now);
                }
            }
            prune(now);
            int remaining = remainingSecondsAt(key, now);
            message = directive != null ? directive.getMessage() : null;
            return new PlaybackRetryFailureOutcome(entry.getAttemptsUsed(), policy.getMaxRetries(),
                    policy.getCooldownSeconds(), remaining, remaining > 0,
                    directive != null && directive.getCooldownRejected(), message == null ? "" : message);
        }
    }

    /**
     * Removing the entry clears both the attempt count and any cooldown, so the key can retry at
     * once.
     */
    public final void reset(String key) {
        if (StringsKt.isBlank(key)) {
            return;
        }
        synchronized (lock) {
            entries.remove(key);
        }
    }

    public final long remainingMs(String key, long nowMs) {
        // activeEntry can remove an expired entry, so this must run with the lock held.
        Entry entry = activeEntry(key, nowMs);
        if (entry == null) {
            return 0L;
        }
        if (entry.getCooldownUntilMs() <= 0L) {
            return 0L;
        }
        // Clamped at zero, though activeEntry already drops entries whose deadline has passed.
        return RangesKt.coerceAtLeast(entry.getCooldownUntilMs() - nowMs, 0L);
    }

    public final int remainingSeconds(String key) {
        int seconds;
        synchronized (lock) {
            // For example 1001 ms left rounds up to 2 seconds.
            long remaining = remainingMs(key, ((Number) clock.invoke()).longValue());
            // Round up to whole seconds.
            seconds = remaining <= 0L ? 0 : (int) ((remaining + 999L) / 1000L);
        }
        return seconds;
    }

    public final int remainingSecondsAt(String key, long nowMs) {
        long remaining = remainingMs(key, nowMs);
        // Same rounding as remainingSeconds, at a caller-supplied time and without taking the
        // lock.
        return remaining <= 0L ? 0 : (int) ((remaining + 999L) / 1000L);
    }

    /** Keeps values in range (retries 1..20, cooldown 5..3600 s) and takes the fallback's for the rest. */
    public final PlaybackRetryPolicy resolvePolicy(PlaybackRetryPolicy requested, PlaybackRetryPolicy fallback) {
        int maxRetries = requested.getMaxRetries();
        // A requested maxRetries of 0 or 25 falls back to the fallback's value; each field is
        // checked on its own.
        int resolvedMaxRetries = (maxRetries >= 1 && maxRetries <= 20) ? maxRetries : fallback.getMaxRetries();
        int cooldownSeconds = requested.getCooldownSeconds();
        int resolvedCooldownSeconds = (cooldownSeconds >= 5 && cooldownSeconds <= 3600) ? cooldownSeconds : fallback.getCooldownSeconds();
        return new PlaybackRetryPolicy(resolvedMaxRetries, resolvedCooldownSeconds);
    }

    /** Takes the server's in-range limits into the current policy. */
    public final void applyDirectivePolicy(RetryDirective directive) {
        int maxRetries = directive.getMaxRetries();
        // The current policy acts as the fallback, so a directive value of 0 leaves that limit
        // unchanged.
        int resolvedMaxRetries = (maxRetries >= 1 && maxRetries <= 20) ? maxRetries : policy.getMaxRetries();
        int cooldownSeconds = directive.getCooldownSeconds();
        int resolvedCooldownSeconds = (cooldownSeconds >= 5 && cooldownSeconds <= 3600) ? cooldownSeconds : policy.getCooldownSeconds();
        policy = new PlaybackRetryPolicy(resolvedMaxRetries, resolvedCooldownSeconds);
    }

    public final void updatePolicy(PlaybackRetryPolicy next) {
        synchronized (lock) {
            // Invalid fields keep the current policy's values, not the defaults.
            policy = resolvePolicy(next, policy);
        }
    }

    /**
     * Mutable per-key state held in the map; cooldownUntilMs is a deadline on the tracker's clock,
     * with 0 meaning no cooldown.
     */
    public final static class Entry {
        public int attemptsUsed;
        public long cooldownUntilMs;

        public Entry(int attemptsUsed, long cooldownUntilMs) {
            this.attemptsUsed = attemptsUsed;
            this.cooldownUntilMs = cooldownUntilMs;
        }

        /**
         * Kotlin default-argument constructor: mask bit 1 zeroes attemptsUsed and bit 2 zeroes
         * cooldownUntilMs.
         */
        public Entry(int attemptsUsed, long cooldownUntilMs, int mask, DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? 0 : attemptsUsed, (mask & 2) != 0 ? 0L : cooldownUntilMs);
        }

        public final int getAttemptsUsed() {
            return attemptsUsed;
        }

        public final long getCooldownUntilMs() {
            return cooldownUntilMs;
        }

        public final void setAttemptsUsed(int attemptsUsed) {
            this.attemptsUsed = attemptsUsed;
        }

        public final void setCooldownUntilMs(long cooldownUntilMs) {
            this.cooldownUntilMs = cooldownUntilMs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry other = (Entry) o;
            if (attemptsUsed != other.attemptsUsed) {
                return false;
            }
            return cooldownUntilMs == other.cooldownUntilMs;
        }

        @Override
        public int hashCode() {
            return attemptsUsed * 31 + Long.hashCode(cooldownUntilMs);
        }

        @Override
        public String toString() {
            return "Entry(attemptsUsed=" + attemptsUsed + ", cooldownUntilMs=" + cooldownUntilMs + ")";
        }
    }

    /** Milliseconds from a monotonic clock. */
    public final static class MonotonicClock extends Lambda implements Function0 {
        public static final MonotonicClock INSTANCE = new MonotonicClock();

        public MonotonicClock() {
            super(0);
        }

        @Override
        public final Long invoke() {
            // System.nanoTime is converted to milliseconds; it is not wall-clock time, so
            // deadlines only compare against this same clock within one process.
            return System.nanoTime() / 1000000L;
        }
    }

    public static final Companion Companion = new Companion(null);

    public final static class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {}
    }
}
