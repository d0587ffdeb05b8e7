/*
 * Caches one-minute windows of danmaku items for a single drama and episode, filling each window
 * by paging through the supplied fetch function. A shared generation counter, read and written
 * only under lock, is what lets a newer fetch or an invalidate call cancel the result of an older
 * fetch. Each fetch checks the counter again after every page and once more before it stores.
 * Entries are kept in recency order and the least recently used one is evicted.
 */
package app.anime

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Memory cache of minute windows of [DanmakuItem]s, loaded page by page through [fetch].
 *
 * Only windows of the most recently fetched `(drama, episode)` pair are kept, at most
 * [MAX_ENTRIES] of them. Beyond that, the oldest entry is dropped first.
 *
 * [invalidate] drops every cached window and advances a generation. Fetches that are
 * already running then return null instead of storing their result.
 */
internal class SearchCache(
    // Loads one page: (dramaId, episodeId, windowStart, windowEnd, pageNumber).
    private val fetch: suspend (String, String, Long, Long, Int) -> DanmakuPage,
    private val maxResults: Int = 1000,
) {
    init {
        // The cap must be at least 1, so a cached window can hold items.
        require(maxResults in 1..50000)
    }

    /**
     * from is always a minute-aligned window start, never the raw request time.
     */
    data class Key(val drama: String, val episode: String, val from: Long) {
        override fun toString() = "Key(drama=$drama, episode=$episode, from=$from)"
    }

    private val lock = Any()
    private var generation: Long = 0L
    /**
     * Insertion order doubles as recency order: reused entries are reinserted at the end, and
     * eviction takes the first key.
     */
    private val entries = LinkedHashMap<Key, CachedResult>()

    /**
     * Returns the cached result for the minute window that contains [fromTime],
     * or null. Unlike [fetchAndCache], this does not start a fetch.
     */
    fun getCached(
        dramaId: String,
        episodeId: String,
        fromTime: Long,
    ): CachedResult? {
        // Rounds down to the minute; for example 125_000 becomes 120_000, so any time within a
        // minute finds the same entry.
        val windowStart: Long = fromTime / MINUTE_MS * MINUTE_MS
        val key: Key = Key(dramaId, episodeId, windowStart)
        return synchronized(lock) { entries[key] }
    }

    /**
     * Forget every memoized minute window. Any request already suspended on
     * [fetchAndCache] returns null instead of storing its now-stale result,
     * and the next read starts fresh under the new generation.
     */
    fun invalidate(): Unit = synchronized(lock) {
        generation++
        entries.clear()
    }

    /**
     * Fetches the minute window `[windowStart, windowStart + 1 min)` that contains
     * [fromTime] (ending at the end of the day at the latest) page by page, and caches
     * its distinct [DanmakuItem]s sorted by position, then id. It stops at [maxResults]
     * items or [MAX_PAGES] pages and marks the result as capped when more pages remain.
     *
     * Cached windows of any other `(drama, episode)` pair are dropped. An entry that
     * already exists for this window is returned as it is, unless [forceRefresh] is set.
     *
     * Returns null when [invalidate] or another fetch ran in the meantime.
     */
    suspend fun fetchAndCache(
        dramaId: String,
        episodeId: String,
        fromTime: Long,
        forceRefresh: Boolean,
    ): CachedResult? {
        // A time outside one day fails here with IllegalArgumentException.
        require(fromTime in 0 until DAY_MS)
        val windowStart: Long = fromTime / MINUTE_MS * MINUTE_MS
        val key: Key = Key(dramaId, episodeId, windowStart)
        val callerGeneration = synchronized(lock) {
            // Every call advances the generation first, even a cache hit, so any earlier fetch
            // still running sees a mismatch and returns null.
            generation++
            entries.keys.removeAll { it.drama != dramaId || it.episode != episodeId }
            // Removing the entry and putting it back moves it to the most-recent end of the map.
            if (!forceRefresh) entries.remove(key)?.let { result ->
                entries[key] = result
                return result
            }
            generation
        }

        val windowEnd: Long = minOf(windowStart + MINUTE_MS, DAY_MS)
        currentCoroutineContext().ensureActive()
        // Returns null before the first request if another call has already taken a newer
        // generation.
        if (!synchronized(lock) { generation == callerGeneration }) return null

        var pageNumber = 1
        val byId = LinkedHashMap<String, DanmakuItem>()
        var page = fetch(dramaId, episodeId, windowStart, windowEnd, pageNumber)
        var atCap = false
        while (true) {
            currentCoroutineContext().ensureActive()
            if (!synchronized(lock) { generation == callerGeneration }) return null
            // An item outside the window throws, which aborts the whole fetch and leaves nothing
            // cached.
            require(page.danmaku.all { it.positionMs in windowStart until windowEnd })
            for (item in page.danmaku) {
                // Once the cap is reached, a new id cannot be kept any more.
                if (byId.size >= maxResults && item.id !in byId) {
                    atCap = true
                    break
                }
                if (item.id !in byId) byId[item.id] = item
            }
            // Hitting the cap or the page limit counts as capped only while the server reports
            // more pages. Exactly 1000 items on a last page is not capped.
            if (page.hasMore && (byId.size >= maxResults || pageNumber >= MAX_PAGES)) atCap = true
            if (!page.hasMore || atCap) break
            currentCoroutineContext().ensureActive()
            if (!synchronized(lock) { generation == callerGeneration }) return null
            pageNumber++
            page = fetch(dramaId, episodeId, windowStart, windowEnd, pageNumber)
        }

        val result = CachedResult(
            dramaId = dramaId,
            episodeId = episodeId,
            fromTime = windowStart,
            windowEnd = windowEnd,
            items = byId.values.sortedWith(compareBy<DanmakuItem> { it.positionMs }.thenBy { it.id }),
            atCap = atCap,
        )
        synchronized(lock) {
            // Checking again under the same lock makes the generation test and the store atomic
            // against invalidate.
            if (generation != callerGeneration) return null
            entries[key] = result
            while (entries.size > MAX_ENTRIES) {
                entries.remove(entries.keys.first())
            }
        }
        return result
    }

    /** One cached minute window: its distinct items in position order, capped when more remained. */
    data class CachedResult(
        val dramaId: String,
        val episodeId: String,
        val fromTime: Long,
        val windowEnd: Long,
        val items: List<DanmakuItem>,
        val atCap: Boolean,
    )

    private val DanmakuPage.danmaku: List<DanmakuItem> get() = items.filterIsInstance<DanmakuItem>()

    companion object {
        // Number of minute windows kept at once.
        private const val MAX_ENTRIES: Int = 3

        // Page limit per window; a window that still has more pages at this point is marked as capped.
        private const val MAX_PAGES: Int = 1000

        private const val MINUTE_MS: Long = 60_000L
        private const val DAY_MS: Long = 86_400_000L
    }
}
