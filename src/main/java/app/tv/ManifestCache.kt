/*
 * Keeps a small in-memory cache of prepared playback sources per episode and label, built on the
 * IO dispatcher from a manifest JSON spec. storeManifest checks the spec's URL and expiry, then
 * either stores the descriptor alone for HLS sources or prefills a cache data source and, for cenc
 * encryption, wraps it in a caching source given the decryption key. Entries live in an
 * access-ordered map guarded by one lock; get peeks, while take removes so each entry is handed
 * out once.
 */
package app.tv

import android.content.Context
import android.net.Uri
import app.anime.CacheDataSource
import app.anime.CachingDataSource
import app.anime.CancellationScope
import app.anime.MediaRequestFactory
import app.anime.MediaTransport
import app.anime.VideoCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

/**
 * clockMs supplies every now value used for expiry, so a fixed clock makes validity checks
 * deterministic.
 */
class ManifestCache(private val context: Context, private val clockMs: () -> Long = System::currentTimeMillis) {

    private val appContext = context.applicationContext
    private val lock = Any()

    // Access-ordered map that keeps at most four entries, evicting the least recently used.
    private val entries = object : LinkedHashMap<String, PlaybackCacheEntry>(5, 0.75f, true) {
        // Runs after each new insert: with keys A, B, C, D stored and A then read by get, putting
        // E evicts B, the least recently accessed.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, PlaybackCacheEntry>): Boolean {
            return size > 4
        }
    }

    fun contains(mode: ContentType, episodeId: String, label: String?): Boolean {
        return get(mode, episodeId, label) != null
    }

    suspend fun storeManifest(mode: ContentType, episodeId: String, label: String, spec: JSONObject) {
        return withContext(Dispatchers.IO) {
            coroutineContext.ensureActive()
            val sourceUrl = spec.optString("url").trim()
            if (sourceUrl.isEmpty()) return@withContext
            val uri = Uri.parse(sourceUrl)
            if (uri.scheme != "https" || uri.host.isNullOrEmpty()) return@withContext
            val now = clockMs()
            val navigator = EpisodeNavigator.instance
            val expiresAt = navigator.computePollDeadline(spec.optString("expires_at"), now)
            // A deadline at or before now means the entry would already be stale, so it is never
            // stored.
            if (expiresAt <= now) return@withContext
            val mediaType = if (mode == ContentType.ANIME) {
                spec.optString("media_type").lowercase(Locale.ROOT)
            } else {
                ""
            }
            val transport = MediaTransport.fromJson(spec)
            val key = navigator.buildCacheKey(mode, episodeId, label)
            // HLS sources store just a copy of the spec with no prepared data sources and skip
            // prefilling entirely.
            if (PlaybackUtilsKt.isHlsSource(mediaType, sourceUrl)) {
                coroutineContext.ensureActive()
                put(
                    PlaybackCacheEntry(
                        key,
                        mode,
                        episodeId,
                        label,
                        JSONObject(spec.toString()),
                        expiresAt,
                        null,
                        null,
                        false,
                    )
                )
                return@withContext
            }
            val isAnimeDash = PlaybackUtilsKt.isAnimeHlsSource(mode, mediaType, sourceUrl)
            val isMainland = mode == ContentType.MAINLAND
            val upstreamFactory = if (isAnimeDash) {
                VideoCache.INSTANCE.createDataSourceFactory(appContext, transport, isMainland)
            } else {
                MediaRequestFactory.INSTANCE.create(transport, isMainland)
            }
            val cacheFactory = CacheDataSource.CacheDataSourceFactory(uri, upstreamFactory)
            // fillCache runs before any entry is put; the following check abandons the store if
            // the coroutine was cancelled meanwhile.
            cacheFactory.fillCache()
            coroutineContext.ensureActive()
            val resolvedEncryption = spec.optString("encryption").lowercase(Locale.ROOT)
            // Only cenc builds a fallback caching source; any other encryption value leaves
            // fallbackSource null.
            val cachingFactory = if (resolvedEncryption == "cenc") {
                val keyHex = spec.optString("key_hex")
                // The key must be exactly 32 hex digits, that is 16 bytes; otherwise the method
                // returns and nothing is stored, even though the cache was already filled.
                if (!keyHex.matches(Regex("[0-9a-fA-F]{32}"))) return@withContext
                // Hex string to raw 16-byte key.
                val key = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                // After a fetch completes, onFetchComplete clears the cache factory's prefix and,
                // on the isAnimeDash path, removes the URI from VideoCache.
                val factory = CachingDataSource.CachingDataSourceFactory(
                    uri,
                    key,
                    cacheFactory,
                    {
                        cacheFactory.clearPrefix()
                        if (isAnimeDash) VideoCache.INSTANCE.removeCachedUri(appContext, uri)
                    },
                )
                CancellationScope.INSTANCE.runWithActive({ coroutineContext.isActive }) {
                    factory.loadIndex()
                }
                factory
            } else {
                null
            }
            coroutineContext.ensureActive()
            put(
                PlaybackCacheEntry(
                    key,
                    mode,
                    episodeId,
                    label,
                    JSONObject(spec.toString()),
                    expiresAt,
                    cacheFactory,
                    cachingFactory,
                    false,
                )
            )
        }
    }

    /**
     * Removes the entry before checking validity, so an invalid entry is dropped and a valid one
     * is returned at most once.
     */
    fun take(mode: ContentType, episodeId: String, label: String?): PlaybackCacheEntry? {
        val key = EpisodeNavigator.instance.buildCacheKey(mode, episodeId, label)
        val now = clockMs()
        synchronized(lock) {
            val cached = entries.remove(key) ?: return null
            return cached.takeIf { it.isValidAt(now) }
        }
    }

    /**
     * Unlike take, a valid entry stays cached; reading it mutates access order, which is why even
     * lookups hold the lock.
     */
    fun get(mode: ContentType, episodeId: String, label: String?): PlaybackCacheEntry? {
        val key = EpisodeNavigator.instance.buildCacheKey(mode, episodeId, label)
        val now = clockMs()
        synchronized(lock) {
            val cached = entries[key] ?: return null
            if (!cached.isValidAt(now)) {
                entries.remove(key)
                return null
            }
            return cached
        }
    }

    private fun put(entry: PlaybackCacheEntry) {
        synchronized(lock) {
            entries[entry.key] = entry
        }
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
        }
    }

    fun removeEpisode(mode: ContentType, episodeId: String) {
        // Matches keys by string prefix, built like buildCacheKey: mode key k and episode 7 give
        // "k:7:", which removes every label of that episode but not episode 70.
        val prefix = "${mode.key}:$episodeId:"
        synchronized(lock) {
            entries.keys.toList().forEach { key ->
                if (key.startsWith(prefix)) entries.remove(key)
            }
        }
    }
}
