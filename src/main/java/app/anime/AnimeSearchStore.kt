package app.anime

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

/**
 * Anime search results (GET /api/v1/anime/search?q=&page=) for AnimeRepository, kept in memory and
 * in a preference file per scope and library identity. The cursor is the page number as text (""
 * for the first page); a page's next cursor is the server's next_cursor, else the next page number
 * while has_more holds. clear wipes the stored results and advances the process-wide generation,
 * which makes every repository reset its session caches.
 */
class AnimeSearchStore(
    context: Context,
    private val mediaURL: (String) -> String,
    private val scope: ContentScope,
    private val scopeIdentity: () -> String,
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val memory = LinkedHashMap<String, Pair<Long, SearchPage2>>()

    private fun key(query: String, cursor: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(listOf(scope.cacheKey(), scopeIdentity(), query, cursor).joinToString("\u0000").toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun parse(response: JSONObject, cursor: String): SearchPage2 {
        val items = ApiHelpersKt.toJsonObjectList(response.optJSONArray("items")).map { AnimeJsonParser.parseMediaItem(it, mediaURL) }
        val page = cursor.toIntOrNull() ?: 1
        val next = response.optString("next_cursor").ifBlank { if (response.optBoolean("has_more")) (page + 1).toString() else "" }
        return SearchPage2(items, next)
    }

    /** A result still fresh in memory or in the preference file; null when forced or missing. */
    fun cachedSearch(query: String, cursor: String, forceRefresh: Boolean): SearchPage2? {
        if (forceRefresh) return null
        val key = key(query, cursor)
        val now = System.currentTimeMillis()
        synchronized(memory) { memory[key]?.takeIf { now - it.first in 0..MEMORY_TTL_MS }?.let { return it.second } }
        val stored = prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        if (now - stored.optLong("saved_at") !in 0..STORED_TTL_MS) return null
        return runCatching { parse(stored.getJSONObject("body"), cursor) }.getOrNull()?.also { remember(key, it) }
    }

    suspend fun search(
        query: String,
        cursor: String,
        forceRefresh: Boolean,
        origin: () -> String,
        getJson: suspend (String) -> JSONObject,
    ): SearchPage2 {
        val page = cursor.toIntOrNull() ?: 1
        val response = getJson(AnimeJsonParser.buildUrl("/api/v1/anime/search", kotlin.Pair("q", query), kotlin.Pair("page", AnimeJsonParser.ensureLimit(page))))
        val result = parse(response, cursor)
        val key = key(query, cursor)
        remember(key, result)
        prefs.edit().putString(key, JSONObject().put("origin", origin()).put("saved_at", System.currentTimeMillis()).put("body", response).toString()).apply()
        return result
    }

    private fun remember(key: String, page: SearchPage2) = synchronized(memory) {
        memory.remove(key)
        memory[key] = System.currentTimeMillis() to page
        while (memory.size > 32) memory.remove(memory.keys.first())
    }

    fun clearMemory() = synchronized(memory) { memory.clear() }

    companion object {
        private const val PREFS = "anime_search_v1"
        private const val MEMORY_TTL_MS = 5L * 60 * 1000
        private const val STORED_TTL_MS = 30L * 60 * 1000
        private val generation = AtomicLong()

        fun generation(): Long = generation.get()

        fun clear(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
            generation.incrementAndGet()
        }
    }
}
