/*
 * Keeps page payload strings in an access-ordered in-memory LRU map, optionally mirrored as JSON
 * rows in a PageStore, and reports each hit as fresh or only stale. The constructor calls restore,
 * which reloads unexpired rows and deletes dead ones from the store. put2 stores and trims the
 * map, lookup and get read entries and drop expired ones, and the remaining methods remove entries
 * by prefix, by user scope or all at once. Every access to the map goes through lock, most store
 * calls run after the lock is released, and any exception from the store is swallowed.
 */
package app.tv;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PageCache {
    public static final Companion Companion = new Companion(null);
    public static final int DEFAULT_SLOTS;
    public final PageStore store;
    /**
     * Supplies the current time in milliseconds as a Number; each of lookup, put2 and restore
     * reads it once per call.
     */
    public final Function0 clock;
    public final int maxEntries;
    public final int maxPayloadBytes;
    /**
     * Guards every read and write of entries, since a LinkedHashMap is not synchronized.
     */
    public final Object lock;
    /**
     * Maps key strings to Entry values; because the map is access-ordered, even a get moves the
     * key to the most recently used end.
     */
    public final LinkedHashMap entries;

    /**
     * Immutable cached payload with the time it was saved and two lifetimes in milliseconds:
     * within freshTtlMs it counts as fresh, up to staleTtlMs it is still served, and beyond that
     * it is dropped. put2 and parseEntry always clamp freshTtlMs to at least 1000 and staleTtlMs
     * to at least freshTtlMs.
     */
    public static final class Entry {
        public final String payload;
        public final long savedAtMs;
        public final long freshTtlMs;
        public final long staleTtlMs;
        public final boolean userScoped;

        public Entry(String p, long savedAtMs, long freshTtlMs, long staleTtlMs, boolean userScoped) {
            this.payload = p;
            this.savedAtMs = savedAtMs;
            this.freshTtlMs = freshTtlMs;
            this.staleTtlMs = staleTtlMs;
            this.userScoped = userScoped;
        }

        public final long getFreshTtlMs() {
            return this.freshTtlMs;
        }

        public final String getPayload() {
            return this.payload;
        }

        public final long getSavedAtMs() {
            return this.savedAtMs;
        }

        public final long getStaleTtlMs() {
            return this.staleTtlMs;
        }

        public final boolean isUserScoped() {
            return this.userScoped;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            Entry entry = o instanceof Entry ? (Entry) o : null;
            if (entry == null) {
                return false;
            }
            if (!Objects.equals(payload, entry.payload)) {
                return false;
            }
            if (!(savedAtMs == entry.savedAtMs)) {
                return false;
            }
            if (!(freshTtlMs == entry.freshTtlMs)) {
                return false;
            }
            if (!(staleTtlMs == entry.staleTtlMs)) {
                return false;
            }
            return userScoped == entry.userScoped;
        }

        @Override
        public int hashCode() {
            int result = payload.hashCode();
            result = 31 * result + Long.hashCode(savedAtMs);
            result = 31 * result + Long.hashCode(freshTtlMs);
            result = 31 * result + Long.hashCode(staleTtlMs);
            result = 31 * result + Boolean.hashCode(userScoped);
            return result;
        }

        @Override
        public String toString() {
            return "Entry(payload=" + payload + ", savedAtMs=" + savedAtMs + ", freshTtlMs=" + freshTtlMs +
                    ", staleTtlMs=" + staleTtlMs + ", userScoped=" + userScoped + ")";
        }
    }

    public PageCache(PageStore store, Function0 clock, int maxEntries, int maxPayloadBytes) {
        this.store = store;
        this.clock = clock;
        this.maxEntries = maxEntries;
        this.maxPayloadBytes = maxPayloadBytes;
        this.lock = new Object();
        // access-ordered so that iteration starts at the least recently used entry
        this.entries = new LinkedHashMap(maxEntries + 1, 0.75f, true);
        restore();
    }

    /**
     * Fills in skipped put2 arguments from the bit mask i: bit 4 gives a 120000 ms (two minute)
     * fresh lifetime, bit 8 a 1800000 ms (thirty minute) stale lifetime, bit 0x10 userScoped false
     * and bit 0x20 persist true; obj is never read.
     */
    public static void put2$default(PageCache pageCache, String str, String str2, long j, long j2,
                                    boolean z, boolean z2, int i, Object obj) {
        pageCache.put2(
                str,
                str2,
                (i & 4) != 0 ? 120000L : j,
                (i & 8) != 0 ? 1800000L : j2,
                (i & 0x10) != 0 ? false : z,
                (i & 0x20) != 0 ? true : z2);
    }

    /**
     * Returns the payload for str with its freshness, or null when it is absent or expired. An
     * entry whose age is negative (saved in the future) or above staleTtlMs is removed from memory
     * and from the store. Example: saved at 1000 with fresh 120000 and stale 1800000, a lookup at
     * 61000 gives age 60000, a fresh hit; at 200000 the age is 199000 and the hit is stale but
     * still returned.
     */
    public final CacheHit lookup(String str) {
        Entry entry;
        // The time is read once before locking, so the expiry check and the fresh flag use the
        // same instant.
        long now = ((Number) clock.invoke()).longValue();
        synchronized (lock) {
            // Must stay inside the lock because a get on an access-ordered map reorders it.
            Entry found = (Entry) entries.get(str);
            if (found != null) {
                long ageMs = now - found.getSavedAtMs();
                if (ageMs < 0 || ageMs > found.getStaleTtlMs()) {
                    entries.remove(str);
                    PageStore persistence = store;
                    if (persistence != null) {
                        try {
                            persistence.removeKeys(Collections.singletonList(str));
                        } catch (Throwable th) {
                            // storage failures are ignored
                        }
                    }
                    entry = null;
                } else {
                    entry = found;
                }
            } else {
                entry = null;
            }
        }
        Entry found2 = entry;
        if (found2 == null) {
            return null;
        }
        // found2 passed the expiry check, so this age lies between 0 and staleTtlMs.
        long ageMs = now - found2.getSavedAtMs();
        return new CacheHit(found2.getPayload(), ageMs <= found2.getFreshTtlMs(),
                found2.getSavedAtMs());
    }

    /**
     * Stores str2 under str stamped with the current time, then evicts least recently used keys
     * until the map holds at most maxEntries; a blank key or empty payload is ignored. Lifetimes
     * are clamped, so fresh 0 and stale 500 become fresh 1000 and stale 1000. With persist true
     * and a store present, the entry is written as JSON unless its UTF-8 size exceeds
     * maxPayloadBytes, in which case it lives only in memory.
     */
    public final void put2(String str, String str2, long freshTtlMs, long staleTtlMs,
                           boolean userScoped, boolean persist) {
        if (isBlank(str) || str2.length() == 0) {
            return;
        }
        long now = ((Number) clock.invoke()).longValue();
        long fresh = Math.max(freshTtlMs, 1000L);
        Entry entry = new Entry(
                str2,
                now,
                fresh,
                Math.max(staleTtlMs, fresh),
                userScoped);
        ArrayList arrayList = new ArrayList();
        synchronized (lock) {
            entries.put(str, entry);
            // The iterator starts at the least recently used key and the new key is last, so the
            // new key is evicted only when maxEntries is below 1.
            if (entries.size() > maxEntries) {
                Iterator it = entries.entrySet().iterator();
                while (entries.size() > maxEntries && it.hasNext()) {
                    Object next = it.next();
                    // Evicted keys are collected so their store rows can be deleted after the lock
                    // is released.
                    arrayList.add(((Map.Entry) next).getKey());
                    it.remove();
                }
            }
        }
        PageStore persistence = store;
        if (persistence != null) {
            if (persist) {
                String json = serialize(entry);
                // The limit counts the UTF-8 bytes of the whole JSON text, so multi-byte
                // characters and the metadata fields count toward it.
                if (json.getBytes(StandardCharsets.UTF_8).length <= maxPayloadBytes) {
                    try {
                        persistence.write(str, json);
                    } catch (Throwable th) {
                        // storage failures are ignored
                    }
                }
            }
            // Runs even when persist is false or the write was skipped, so evicted keys always
            // leave the store as well.
            if (!arrayList.isEmpty()) {
                try {
                    persistence.removeKeys(arrayList);
                } catch (Throwable th2) {
                    // storage failures are ignored
                }
            }
        }
    }

    /**
     * Drops every key that starts with prefix from memory and then from the store; an empty prefix
     * matches every key.
     */
    public final void removePrefix(String prefix) {
        ArrayList removedKeys = new ArrayList();
        synchronized (lock) {
            // Matching keys are gathered first and removed in a second loop, because removing from
            // the map while iterating its key set would throw ConcurrentModificationException.
            for (Object element : entries.keySet()) {
                String key = (String) element;
                if (key.startsWith(prefix)) {
                    removedKeys.add(element);
                }
            }

            for (Object elem : removedKeys) {
                String key = (String) elem;
                entries.remove(key);
            }
        }

        if (!removedKeys.isEmpty()) {
            try {
                PageStore persistence = store;
                if (persistence != null) {
                    persistence.removeKeys(removedKeys);
                }
            } catch (Throwable ignored) {
                // storage failures are ignored
            }
        }
    }

    /**
     * Empties memory and the whole store, so a PageCache built later over the same store restores
     * nothing.
     */
    public final void clearAll() {
        synchronized (lock) {
            entries.clear();
        }
        PageStore persistence = store;
        if (persistence != null) {
            try {
                persistence.clear();
            } catch (Throwable th) {
                // storage failures are ignored
            }
        }
    }

    /**
     * Empties only memory; the store rows remain and are reloaded by restore when another
     * PageCache is built over the same store.
     */
    public final void clearMemory() {
        synchronized (lock) {
            entries.clear();
        }
    }

    /** Removes every user-scoped entry from memory and from the store. */
    public final void evictUserScoped() {
        ArrayList arrayList;
        synchronized (lock) {
            ArrayList destination = new ArrayList();
            // Keys are collected from the entry set and removed afterwards so the map is not
            // changed while it is being iterated.
            for (Object element : entries.entrySet()) {
                Map.Entry entry = (Map.Entry) element;
                if (((Entry) entry.getValue()).isUserScoped()) {
                    destination.add(element);
                }
            }
            arrayList = new ArrayList(destination.size());
            for (Object item : destination) {
                Map.Entry it = (Map.Entry) item;
                arrayList.add((String) it.getKey());
            }

            for (Object element : arrayList) {
                String key = (String) element;
                entries.remove(key);
            }
        }

        if (!arrayList.isEmpty()) {
            try {
                PageStore persistence = store;
                if (persistence != null) {
                    persistence.removeKeys(arrayList);
                }
            } catch (Throwable th) {
                // storage failures are ignored
            }
        }
    }

    /**
     * Works like lookup but passes the payload through function1 and keeps the hit's freshness and
     * save time. A conversion that throws or returns null makes the call return null as if it
     * missed, while the cached entry stays in memory.
     */
    public final CacheHit get(String key, Function1 function1) {
        CacheHit hit = lookup(key);
        if (hit == null) {
            return null;
        }
        Object value;
        try {
            value = function1.invoke(hit.getValue());
        } catch (Throwable th) {
            value = null;
        }
        if (value == null) {
            return null;
        }
        return new CacheHit(value, hit.isFresh(), hit.getSavedAtMs());
    }

    /**
     * Rebuilds an Entry from one stored JSON row, or returns null when the text is not valid JSON,
     * "data" is missing or empty, or "at" is missing or not positive. Missing "fresh" and "stale"
     * default to 120000 and 1800000 ms and the same clamps as put2 apply; "v" is never read.
     */
    public final Entry parseEntry(String str) {
        try {
            JSONObject obj = new JSONObject(str);
            String data = obj.optString("data");
            long at = obj.optLong("at", 0L);
            long fresh = obj.optLong("fresh", 120000L);
            long stale = obj.optLong("stale", 1800000L);
            if (data.length() == 0 || at <= 0L) {
                return null;
            }
            return new Entry(data, at, Math.max(fresh, 1000L), Math.max(stale, Math.max(fresh, 1000L)),
                    obj.optBoolean("user", false));
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Writes the fields under the short keys parseEntry reads, plus "v" set to 1. sneakyThrow
     * rethrows a JSONException unchecked, so callers can receive it without a throws clause.
     */
    public final String serialize(Entry entry) {
        try {
            String json = new JSONObject().put("v", 1).put("at", entry.getSavedAtMs())
                    .put("fresh", entry.getFreshTtlMs()).put("stale", entry.getStaleTtlMs())
                    .put("user", entry.isUserScoped()).put("data", entry.getPayload()).toString();
            return json;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reloads persisted rows into memory during construction and does nothing without a store. A
     * failing loadAll is treated as an empty store. Rows that cannot be parsed, were saved in the
     * future or are older than their stale lifetime are deleted from the store instead of being
     * loaded.
     */
    public final void restore() {
        PageStore persistence = store;
        if (persistence == null) {
            return;
        }
        long now = ((Number) clock.invoke()).longValue();
        ArrayList expired = new ArrayList();
        List restored = new ArrayList();
        Map allRows;
        try {
            allRows = persistence.loadAll();
        } catch (Throwable th) {
            allRows = Collections.emptyMap();
        }

        for (Object element : allRows.entrySet()) {
            Map.Entry row = (Map.Entry) element;
            String key = (String) row.getKey();
            Entry entry = parseEntry((String) row.getValue());
            if (entry != null && now >= entry.getSavedAtMs()
                    && now - entry.getSavedAtMs() <= entry.getStaleTtlMs()) {
                restored.add(new AbstractMap.SimpleEntry(key, entry));
                continue;
            }
            expired.add(key);
        }

        // After sorting by ascending savedAtMs the oldest entry is inserted first, so it sits at
        // the least recently used end of the map.
        if (restored.size() > 1) {
            Collections.sort(restored, new SavedAtComparator());
        }

        // Only the newest maxEntries rows are kept; the older ones are left out of memory and also
        // deleted from the store.
        if (restored.size() > maxEntries) {
            for (Object element : restored.subList(0, restored.size() - maxEntries)) {
                Map.Entry it = (Map.Entry) element;
                expired.add((String) it.getKey());
            }

            restored = new ArrayList(restored.subList(restored.size() - maxEntries, restored.size()));
        }

        // The map is filled under the lock, while the store deletions wait until after it is
        // released.
        synchronized (lock) {
            for (Object element : restored) {
                Map.Entry it = (Map.Entry) element;
                String key = (String) it.getKey();
                Entry value = (Entry) it.getValue();
                entries.put(key, value);
            }
        }

        if (!expired.isEmpty()) {
            try {
                persistence.removeKeys(expired);
            } catch (Throwable th) {
                // storage failures are ignored
            }
        }
    }

    static {
        DEFAULT_SLOTS = 8;
    }

    /**
     * Builds a cache over the app's private SharedPreferences file "tv_page_cache_v1"; mask 14
     * keeps that store and takes the default clock, maxEntries and maxPayloadBytes.
     */
    public PageCache(Context context) {
        this(new PreferencesStore(context.getApplicationContext()
                .getSharedPreferences("tv_page_cache_v1", Context.MODE_PRIVATE)), null, 0, 0, 14, null);
    }

    /**
     * Fills skipped constructor arguments from defaultMask: bit 1 gives no store, bit 2 the system
     * clock, bit 4 a limit of 72 entries and bit 8 a limit of 196608 bytes (192 KiB) per persisted
     * row; marker is not read.
     */
    public PageCache(PageStore store, Function0 clock, int maxEntries, int maxPayloadBytes,
                     int defaultMask, DefaultConstructorMarker marker) {
        this((defaultMask & 1) != 0 ? null : store,
                (defaultMask & 2) != 0 ? WallClock.SYSTEM : clock,
                (defaultMask & 4) != 0 ? 72 : maxEntries,
                (defaultMask & 8) != 0 ? 196608 : maxPayloadBytes);
    }

    /** True when the text is empty or consists only of whitespace. */
    private static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Also checks isSpaceChar, so Unicode space separators such as the no-break space,
            // which isWhitespace rejects, count as blank.
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Casting to the type variable T lets a checked exception be rethrown without declaring it;
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
