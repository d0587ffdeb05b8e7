/*
 * Loads cover and avatar bitmaps through a chain of sources. Covers are first looked up in offline
 * category files. After that come an in-memory LRU with per-kind age limits, a separate disk cache
 * for each kind, and finally a network download, with no more than three downloads running at
 * once. Striped mutexes serialize loads of the same key, and a generation counter guarded by lock
 * lets clear() stop loads already in flight from filling the caches. Instances come from obtain()
 * as one shared, lazily created object.
 */
package app.anime

import app.offline.CategoryLoader
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class ImageLoader private constructor(context: Context) {

    private val contextForOffline = context.applicationContext

    /**
     * Budget is one eighth of the maximum heap, clamped to 8–48 MiB. For example, a 256 MiB heap
     * gives 32 MiB, and a 512 MiB heap gives 64 MiB, which is clamped to 48.
     */
    private val memoryCache = BitmapLruCache(cacheSizeFor(Runtime.getRuntime().maxMemory()))

    private val coverDiskCache = CacheSupport(File(context.cacheDir, "covers-v1"))

    private val avatarDiskCache = CacheSupport(
        File(context.cacheDir, "avatars-v1"), 16 * 1024 * 1024L, 30L * 24 * 60 * 60 * 1000,
    )

    private val offlineStorage = SessionStore.from(context)

    /**
     * Incremented once per clear(), so observers of clearCounterFlow can react to cache wipes.
     */
    private val _clearCounter = MutableStateFlow(0L)

    val clearCounterFlow: StateFlow<Long> = _clearCounter.asStateFlow()

    // Striped locks so that loads of the same key do not run concurrently.
    private val locks = Array(32) { Mutex() }

    /**
     * Held only around fetch and decode, after memory and disk both miss, so cache hits never wait
     * on it.
     */
    private val concurrencyLimiter = Semaphore(3)

    /**
     * Guards generation and every cache write that depends on it.
     */
    private val lock = Any()

    // Bumped by clear(); loads started before a clear do not populate the caches.
    private var generation = 0L

    private fun prefixKey(url: String) = "avatar-schema1:$url"

    companion object {

        @Volatile
        private var instance: ImageLoader? = null

        fun obtain(context: Context): ImageLoader =
            instance ?: synchronized(this) {
                instance ?: ImageLoader(context.applicationContext).also { instance = it }
            }

        private fun cacheSizeFor(maxBytes: Long) =
            (maxBytes / 8).coerceIn(8L * 1024 * 1024, 48L * 1024 * 1024).toInt()
    }

    private class BitmapLruCache(maxSize: Int) :
        LruCache<String, Entry>(maxSize) {
        /**
         * Sizes are in bytes, so the cacheSizeFor value acts as a byte budget rather than an entry
         * count.
         */
        override fun sizeOf(key: String, value: Entry) = value.bitmap.allocationByteCount
    }

    /**
     * at is the store time or the disk timestamp, and freshBitmap measures age from it.
     */
    private data class Entry(val bitmap: Bitmap, val at: Long)

    /**
     * Runs under lock, so a load's guarded write either lands before the wipe and is erased, or
     * sees the new generation and is skipped. Returns the counter value from before the increment.
     */
    fun clear(): Long = synchronized(lock) {
        generation++
        memoryCache.evictAll()
        coverDiskCache.clear()
        avatarDiskCache.clear()
        offlineStorage.clearAll()
        val previous = _clearCounter.value
        _clearCounter.value = previous + 1
        previous
    }

    private fun decodeBounds(bytes: ByteArray): BitmapFactory.Options? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        // Only the header is decoded; non-positive dimensions mean unreadable data and yield null.
        return options.takeIf { it.outWidth > 0 && it.outHeight > 0 }
    }

    private fun decodeBitmap(bytes: ByteArray, cover: Boolean): Bitmap? {
        val options = decodeBounds(bytes) ?: return null
        options.inSampleSize = if (cover) {
            // A null sample size from CoverImageEncoder makes the whole decode return null.
            CoverImageEncoder.computeSampleSize(options.outWidth, options.outHeight)
                ?: return null
        } else {
            // The longer side is divided by 256, with a minimum of 1. For example, 1024x768 gives
            // 4, while 200x200 gives 0, which becomes 1.
            maxOf(1, maxOf(options.outWidth, options.outHeight) / 256)
        }
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    suspend fun loadCover(url: String): Bitmap? = loadImage(url, avatar = false, fallbackFetch = null)

    suspend fun loadAvatar(url: String): Bitmap? = loadImage(url, avatar = true, fallbackFetch = null)

    suspend fun loadImage(
        url: String,
        avatar: Boolean,
        fallbackFetch: ((() -> Boolean) -> ByteArray)? = null,
    ): Bitmap? = withContext(Dispatchers.IO) {
        // Blank URLs return null without touching any cache.
        if (url.isBlank()) return@withContext null
        // The prefix keeps an avatar and a cover with the same URL in separate memory entries; the
        // disk caches already live in separate directories.
        val key = if (avatar) prefixKey(url) else url
        val disk = if (avatar) avatarDiskCache else coverDiskCache
        // Offline files are decoded at full size and never cached; if decoding fails, the load
        // falls through to the normal path.
        if (!avatar && fallbackFetch == null) {
            val offline = CategoryLoader.all(contextForOffline).firstNotNullOfOrNull { it.fileFor(url) }
            if (offline != null) {
                val bitmap = BitmapFactory.decodeFile(offline.path)
                if (bitmap != null) return@withContext bitmap
            }
        }
        // Captured so that blocking fetch code can poll for cancellation through active.
        val context = coroutineContext
        val active = { context.isActive }
        val capturedGen = synchronized(lock) { generation }
        // The hash is masked to a non-negative value before the modulo; unrelated keys sharing a
        // stripe are merely serialized.
        val slot = locks[(key.hashCode() and 0x7fffffff) % locks.size]
        slot.withLock {
            // Checked inside the lock so a waiting caller reuses what the previous holder just
            // stored instead of downloading again.
            val freshMemory = if (avatar) getCachedAvatar(url) else getCachedCover(url)
            if (freshMemory != null) return@withContext freshMemory
            val diskBytes = disk.read(url)
            if (diskBytes != null) {
                val diskBitmap = decodeBitmap(diskBytes, !avatar)
                if (diskBitmap != null) {
                    // A non-positive stored timestamp is replaced by the current time.
                    val stamp = disk.timestampOf(url).takeIf { it > 0L }
                        ?: System.currentTimeMillis()
                    synchronized(lock) {
                        if (capturedGen == generation) {
                            memoryCache.put(key, Entry(diskBitmap, stamp))
                        }
                    }
                    // Covers are returned even if a clear happened mid-load, but stale avatars
                    // yield null.
                    if (!avatar || isCurrent(capturedGen)) return@withContext diskBitmap
                    return@withContext null
                }
                // Undecodable disk bytes are deleted, and the load continues to a download.
                disk.delete(url)
            }
            concurrencyLimiter.withPermit {
                val bytes = if (fallbackFetch != null) {
                    fallbackFetch(active)
                } else {
                    downloadBytes(UrlEncoder.encode(url), !avatar, active)
                }
                // Undecodable downloaded bytes return null, and nothing is cached.
                val bitmap = decodeBitmap(bytes, !avatar) ?: return@withContext null
                synchronized(lock) {
                    if (capturedGen == generation) {
                        // A failed disk write is ignored, and the memory cache is still filled.
                        runCatching { disk.write(url, bytes) }
                        memoryCache.put(key, Entry(bitmap, System.currentTimeMillis()))
                    }
                }
                if (!avatar || isCurrent(capturedGen)) return@withContext bitmap
                return@withContext null
            }
        }
    }

    private fun isCurrent(capturedGen: Long): Boolean = synchronized(lock) { capturedGen == generation }

    private fun freshBitmap(key: String, ttlMs: Long): Bitmap? {
        val entry = memoryCache.get(key) ?: return null
        val age = System.currentTimeMillis() - entry.at
        // Ages outside 0..ttlMs, including negative ones from a clock change, count as a miss but
        // leave the entry in place.
        return if (age in 0..ttlMs) entry.bitmap else null
    }

    /**
     * Covers stay fresh for 7 days and avatars for 30.
     */
    fun getCachedCover(url: String): Bitmap? = freshBitmap(url, 7L * 24 * 60 * 60 * 1000)

    fun getCachedAvatar(url: String): Bitmap? = freshBitmap(prefixKey(url), 30L * 24 * 60 * 60 * 1000)

    private fun downloadBytes(
        url: String,
        cover: Boolean,
        active: () -> Boolean,
    ): ByteArray = CancellationScope.INSTANCE.runWithActive(active) {
        // Each attempt gets a safeTransport flag from FetchRetry and opens a fresh call.
        FetchRetry.fetchWithRetry(active) { safeTransport ->
            downloadBytesOnce(url, cover, safeTransport as Boolean, active)
        }
    } as ByteArray

    private fun downloadBytesOnce(
        url: String,
        cover: Boolean,
        safeTransport: Boolean,
        active: () -> Boolean,
    ): ByteArray {
        val call = ResourceFetcher().openCall(url, safeTransport)
        val watcher = CancellationScope.INSTANCE.watch(call::cancelCall)
        try {
            try {
                val status = call.statusCode
                // Any status other than 200 becomes a ServiceException carrying that code.
                if (status != 200) throw ServiceException(status, 0L, false)
                return call.stream.use { input ->
                    if (cover) CoverImageEncoder.readCoverBytes(input, active, null, CoverThumbnailFunction.INSTANCE)
                    else readRaw(input, active)
                }
            } catch (error: Exception) {
                // The watcher may replace the original error with its own cancellation before the
                // error is rethrown.
                watcher?.throwIfCancelled()
                throw error
            }
        } finally {
            // Runs on every path, so the connection is always disconnected and the watcher closed.
            watcher?.close()
            call.close()
        }
    }

    private fun readRaw(input: java.io.InputStream, active: () -> Boolean): ByteArray {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8 * 1024)
        while (active()) {
            val read = input.read(chunk)
            if (read < 0) return buffer.toByteArray()
            // The buffer is capped at 4 MiB; going past it throws IllegalStateException.
            check(buffer.size() + read <= 4 * 1024 * 1024)
            buffer.write(chunk, 0, read)
        }
        // Reached only when active() turns false before end of stream.
        throw CancellationException()
    }
}
