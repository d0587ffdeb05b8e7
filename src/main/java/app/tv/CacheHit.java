/*
 * Carries a value read from a cache together with a freshness flag and its save time in
 * milliseconds. Nothing here computes freshness; whoever builds the hit decides it. Instances are
 * immutable, and equality and hashing cover all three fields.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

public final class CacheHit<T> {

    public final T value;
    public final boolean fresh;
    public final long savedAtMs;

    public CacheHit(T value, boolean fresh, long savedAtMs) {
        this.value = value;
        this.fresh = fresh;
        this.savedAtMs = savedAtMs;
    }

    public final boolean isFresh() {
        return this.fresh;
    }

    public final long getSavedAtMs() {
        return this.savedAtMs;
    }

    public final T getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheHit)) {
            return false;
        }
        CacheHit cacheHit = (CacheHit) obj;
        if (!Intrinsics.areEqual(this.value, cacheHit.value)) {
            return false;
        }
        if (this.fresh != cacheHit.fresh) {
            return false;
        }
        return this.savedAtMs == cacheHit.savedAtMs;
    }

    @Override
    public int hashCode() {
        T value = this.value;
        // A null value contributes 0, so a hit holding null still hashes; the 31-multiplier chain
        // then mixes in fresh and savedAtMs.
        return ((((value == null ? 0 : value.hashCode()) * 31) + Boolean.hashCode(this.fresh)) * 31) + Long.hashCode(this.savedAtMs);
    }

    @Override
    public String toString() {
        T value = this.value;
        boolean fresh = this.fresh;
        long savedAtMs = this.savedAtMs;
        return "TvCacheHit(value=" + value + ", fresh=" + fresh + ", savedAtMs=" + savedAtMs + ")";
    }
}
