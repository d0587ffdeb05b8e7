package app.anime

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong

/**
 * The anime search results of one content scope: GET /api/v1/anime/search?q=&after= (plus the
 * scope), kept in memory and in the "anime_search_v1" preferences under the scope identity, the
 * query and the cursor for [TTL_MS]. A stored result is reused only for the origin that served it.
 * [clear] wipes the stored results and advances [generation], which tells repositories to drop
 * their session-bound caches.
 */
class ScopedPrefStore(
    context: Context,
    private val mediaURL: (String) -> String,
    private val scope: ContentScope,
    private val scopeId: () -> String,
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val memory = LinkedHashMap<String, Pair<Long, AnimeSearchPage>>()

    private fun key(query: String, cursor: String) = "${scopeId()}|${scope.cacheKey()}|$query|$cursor"

    /** A result this process fetched within [TTL_MS], unless the caller forces a refresh. */
    fun cachedSearch(query: String, cursor: String, forceRefresh: Boolean): AnimeSearchPage? {
        if (forceRefresh) return null
        val key = key(query, cursor)
        synchronized(memory) {
            val entry = memory[key] ?: return null
            if (System.currentTimeMillis() - entry.first > TTL_MS) {
                memory.remove(key)
                return null
            }
            return entry.second
        }
    }

    suspend fun search(
        query: String,
        cursor: String,
        forceRefresh: Boolean,
        origin: () -> String,
        fetch: suspend (String) -> JSONObject,
    ): AnimeSearchPage {
        val key = key(query, cursor)
        val now = System.currentTimeMillis()
        val currentOrigin = origin()
        val stored = if (forceRefresh) null else prefs.getString(key, null)?.let { JSONObject(it) }
            ?.takeIf { it.optString("origin") == currentOrigin && now - it.optLong("at") in 0..TTL_MS }
        val response = stored?.getJSONObject("body") ?: fetch(
            scope.appendScope(Uri.Builder().path("/api/v1/anime/search").appendQueryParameter("q", query).appendQueryParameter("after", cursor).build().toString())
        ).also {
            prefs.edit().putString(key, JSONObject().put("origin", currentOrigin).put("at", now).put("body", it).toString()).apply()
        }
        val array = response.optJSONArray("items")
        val items = (0 until (array?.length() ?: 0)).map { AnimeJsonParser.parseMediaItem(array!!.getJSONObject(it), mediaURL) }
        val page = AnimeSearchPage(items, response.optString("next_cursor"))
        synchronized(memory) {
            memory[key] = now to page
            while (memory.size > MAX_ENTRIES) memory.remove(memory.keys.first())
        }
        return page
    }

    fun clearMemory() = synchronized(memory) { memory.clear() }

    companion object {
        private const val PREFS = "anime_search_v1"
        private const val TTL_MS = 5 * 60_000L
        private const val MAX_ENTRIES = 32
        private val generation = AtomicLong()

        @JvmStatic
        fun generation(): Long = generation.get()

        @JvmStatic
        fun clear(context: Context) {
            generation.incrementAndGet()
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        }
    }
}
