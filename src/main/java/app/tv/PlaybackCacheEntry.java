/*
 * Immutable record of a resolved playback source for one episode in one mode, stored under a key
 * with its JSON descriptor, an absolute expiry time and optional primary and fallback data-source
 * factories. The entry holds no clock: isValidAt compares a time the caller supplies against the
 * stored expiry. The second constructor fills the three trailing arguments from a bit mask and
 * then delegates to the first, so every entry passes through the same null checks.
 */
package app.tv;

import app.anime.CacheDataSource;
import app.anime.CachingDataSource;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Cached playback source entry.
 */
public final class PlaybackCacheEntry {

    /**
     * Stored alongside mode and episodeId; nothing in this class checks that the key agrees with
     * them.
     */
    public final String key;
    public final ContentType mode;
    public final String episodeId;
    /**
     * Unlike key, mode, episodeId and descriptor, label is not null-checked and may be null.
     */
    public final String label;
    public final JSONObject descriptor;
    /**
     * Absolute time, in the same unit as the value passed to isValidAt; the entry is valid only
     * strictly before it.
     */
    public final long expiresAtMillis;
    /**
     * Nullable and not null-checked. The mask constructor sets it to null when bit 0x40 is set,
     * and sets fallbackSource to null when bit 0x80 is set.
     */
    public final CacheDataSource.CacheDataSourceFactory primarySource;
    public final CachingDataSource.CachingDataSourceFactory fallbackSource;
    /**
     * Defaults to false when the mask constructor is called with bit 0x100 set.
     */
    public final boolean fromCache;

    public PlaybackCacheEntry(String key, ContentType mode, String episodeId, String label,
                       JSONObject descriptor, long expiresAtMillis,
                       CacheDataSource.CacheDataSourceFactory primarySource,
                       CachingDataSource.CachingDataSourceFactory fallbackSource,
                       boolean fromCache) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(episodeId, "episodeId");
        Intrinsics.checkNotNullParameter(descriptor, "descriptor");
        this.key = key;
        this.mode = mode;
        this.episodeId = episodeId;
        this.label = label;
        this.descriptor = descriptor;
        this.expiresAtMillis = expiresAtMillis;
        this.primarySource = primarySource;
        this.fallbackSource = fallbackSource;
        this.fromCache = fromCache;
    }

    public final JSONObject getDescriptor() {
        return this.descriptor;
    }

    public final CachingDataSource.CachingDataSourceFactory getFallbackSource() {
        return this.fallbackSource;
    }

    public final String getKey() {
        return this.key;
    }

    public final CacheDataSource.CacheDataSourceFactory getPrimarySource() {
        return this.primarySource;
    }

    /**
     * Strict comparison, so the entry is already invalid at exactly its expiry. Example: with an
     * expiry of 5000, isValidAt(4999) is true and isValidAt(5000) is false.
     */
    public final boolean isValidAt(long millis) {
        return millis < this.expiresAtMillis;
    }

    /** Bits set in mask replace primarySource, fallbackSource and fromCache with null, null and false. */
    public PlaybackCacheEntry(String key, ContentType mode, String episodeId, String label,
                       JSONObject descriptor, long expiresAtMillis,
                       CacheDataSource.CacheDataSourceFactory primarySource,
                       CachingDataSource.CachingDataSourceFactory fallbackSource,
                       boolean fromCache, int mask, DefaultConstructorMarker marker) {
        // Only bits 0x40, 0x80 and 0x100 are read, one for each of the last three parameters.
        // Example: a mask of 0x1C0 yields null, null and false whatever values were passed, while
        // a mask of 0 keeps all three as given.
        this(key, mode, episodeId, label, descriptor, expiresAtMillis,
                (mask & 0x40) != 0 ? null : primarySource,
                (mask & 0x80) != 0 ? null : fallbackSource,
                (mask & 0x100) != 0 ? false : fromCache);
    }
}
