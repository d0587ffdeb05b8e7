/*
 * Short-lived cache of values keyed by episode and scoped to one id at a time; get and put compare
 * the id first and wipe all entries when it changes. Entries that expire within 15 seconds of the
 * injected clock are never stored and are dropped on read. Public methods are synchronized on the
 * instance, and the size is capped at 32 with least-recently-accessed eviction.
 */
package app.anime;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * 按 id 分区、最多 32 条的带过期时间的 LRU 缓存；id 变化时清空。
 */
public final class TimedLruCache {

    /**
     * 缓存值及其过期时间。
     */
    public static final class CacheEntry {
        /**
         * Absolute expiry time on the same scale as the clock, not a duration.
         */
        public final long expires;
        public final Object value;

        public CacheEntry(Object value, long expires) {
            this.value = value;
            this.expires = expires;
        }

        public final long getExpires() {
            return this.expires;
        }

        public final Object getValue() {
            return this.value;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CacheEntry)) {
                return false;
            }
            CacheEntry cacheEntry = (CacheEntry) obj;
            return Intrinsics.areEqual(this.value, cacheEntry.value) && this.expires == cacheEntry.expires;
        }

        public int hashCode() {
            Object obj = this.value;
            return Long.hashCode(this.expires) + ((obj == null ? 0 : obj.hashCode()) * 31);
        }

        public String toString() {
            Object obj = this.value;
            long expiresAt = this.expires;
            StringBuilder sb = new StringBuilder();
            sb.append("Entry(value=");
            sb.append(obj);
            sb.append(", expires=");
            sb.append(expiresAt);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Access-ordered map, so each get moves its entry to the end and iteration runs from least to
     * most recently used.
     */
    public final LinkedHashMap cache;
    public final Function0 clock;
    public String currentId;

    /**
     * 默认时钟：系统当前毫秒时间。
     */
    public static final class WallClock extends Lambda implements Function0 {
        public static final WallClock INSTANCE = new WallClock();

        public WallClock() {
            super(0);
        }

        @Override
        public final Long invoke() {
            return Long.valueOf(System.currentTimeMillis());
        }
    }

    public TimedLruCache(Function0 clock) {
        Intrinsics.checkNotNullParameter(clock, "clock");
        this.clock = clock;
        this.currentId = "";
        this.cache = new LinkedHashMap(32, 0.75f, true);
    }

    /**
     * Not synchronized itself; get and put call it under their own lock, which keeps the id switch
     * and the clear together.
     */
    public final void checkId(String id) {
        if (!Intrinsics.areEqual(this.currentId, id)) {
            this.cache.clear();
            this.currentId = id;
        }
    }

    public final synchronized void clear() {
        this.cache.clear();
        this.currentId = "";
    }

    public final synchronized Object get(String id, String episode) {
        CacheEntry cacheEntry;
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(episode, "episode");
        checkId(id);
        cacheEntry = (CacheEntry) this.cache.get(episode);
        if (cacheEntry != null) {
            long expires = cacheEntry.getExpires();
            // 距过期不足 15 秒的条目视为已失效
            if (expires <= ((Number) this.clock.invoke()).longValue() + 15000) {
                // Worked case: with now at 100000, entries expiring at or before 115000 are
                // dropped and one expiring at 115001 is returned. Stale entries are removed, not
                // just hidden.
                this.cache.remove(episode);
                cacheEntry = null;
            }
        }
        return cacheEntry != null ? cacheEntry.getValue() : null;
    }

    /**
     * Removes by episode only, without comparing or changing the current id.
     */
    public final synchronized void remove(String episode) {
        Intrinsics.checkNotNullParameter(episode, "episode");
        this.cache.remove(episode);
    }

    public final synchronized void put(String id, String episode, Object value, long expires) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(episode, "episode");
        checkId(id);
        // Values that would already count as stale are ignored silently, but if the id differed
        // the map was already cleared above.
        if (expires <= ((Number) this.clock.invoke()).longValue() + 15000) {
            return;
        }
        this.cache.put(episode, new CacheEntry(value, expires));
        // Keeps removing a key taken from the key set until 32 remain; in access order that set
        // begins with the least recently used entry.
        while (this.cache.size() > 32) {
            LinkedHashMap linkedHashMap = this.cache;
            Set keySet = linkedHashMap.keySet();
            Intrinsics.checkNotNullExpressionValue(keySet, "<get-keys>(...)");
            linkedHashMap.remove(kotlin.collections.CollectionsKt.first((Iterable) keySet));
        }
    }

    public TimedLruCache(Function0 clock, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 1 of mask swaps in WallClock, which gives the system time in milliseconds.
        this((mask & 1) != 0 ? WallClock.INSTANCE : clock);
    }
}
