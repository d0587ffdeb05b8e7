/*
 * Each load method checks its memory entry unless forceRefresh is set, builds the request path
 * with AnimeJsonParser.buildUrl, awaits getJson, parses the reply and stores it stamped with the
 * current time. The cached and has methods read the same entries without any request, so a screen
 * can ask whether data is ready first. Every map access holds the instance monitor, but getJson
 * runs outside it. Two overlapping loads for one key therefore both send requests, and the later
 * store wins. Favourite overrides live in their own map and never expire.
 */
package app.anime

import android.content.Context
import kotlin.Pair as KPair
import org.json.JSONObject

/**
 * The anime home overview, catalogue pages and filter options of AnimeRepository, with short-lived
 * memory caches that the repository can peek without a request, and the favourite flags toggled
 * here until the server's copy is reloaded. Requests go through the repository's getJson.
 * Paths: GET /api/v1/anime/overview?category_id=, GET /api/v1/anime/catalog?q=&category_id=&genre=
 * &area=&year=&sort=&page=&page_size=, GET /api/v1/anime/filters.
 */
class ApiHelpers(context: Context, private val mediaURL: (String) -> String) {
    /**
     * at is the write time in epoch milliseconds, which fresh compares against TTL_MS.
     */
    private class Entry<T>(val value: T, val at: Long)

    private val overviews = HashMap<String, Entry<AnimeHome>>()
    /**
     * Holds both query pages and section pages; section keys begin with the literal "section"
     * followed by a NUL.
     */
    private val pages = HashMap<String, Entry<AnimePage>>()
    private var filters: Entry<AnimeFilters>? = null
    private val favorites = HashMap<String, Boolean>()

    /**
     * Callers hold the monitor. An entry written 4 minutes ago is returned, one written 6 minutes
     * ago gives null, and a stamp in the future also gives null because the difference is
     * negative.
     */
    private fun <T> fresh(entry: Entry<T>?): T? =
        entry?.takeIf { System.currentTimeMillis() - it.at in 0..TTL_MS }?.value

    suspend fun loadCategoryOverview(category: String, forceRefresh: Boolean, getJson: suspend (String) -> JSONObject): AnimeHome {
        if (!forceRefresh) cachedCategoryOverview(category)?.let { return it }
        val path = AnimeJsonParser.buildUrl("/api/v1/anime/overview", KPair("category_id", category))
        val home = AnimeJsonParser.parseHomeFeed(getJson(path), category, mediaURL)
        synchronized(this) { overviews[category] = Entry(home, System.currentTimeMillis()) }
        return home
    }

    fun hasCategory(category: String): Boolean = cachedCategoryOverview(category) != null

    @Synchronized
    fun cachedCategoryOverview(category: String): AnimeHome? = fresh(overviews[category])

    /**
     * NUL separators keep adjacent fields from running together. A null year and an empty year
     * produce the same key, which matches the empty year parameter sent for null.
     */
    private fun catalogKey(search: String, category: String, genre: String, area: String, year: Int?, sort: String) =
        listOf(search, category, genre, area, year?.toString().orEmpty(), sort).joinToString("\u0000")

    suspend fun browse(
        search: String, category: String, genre: String, area: String, year: Int?, sort: String,
        page: Int, forceRefresh: Boolean, getJson: suspend (String) -> JSONObject,
    ): AnimePage {
        // Adds the page number, so cachedCatalog finds only what browse stored with page 1.
        val key = catalogKey(search, category, genre, area, year, sort) + "\u0000" + page
        // The lookup runs under the lock, and the return happens after it is released.
        if (!forceRefresh) synchronized(this) { fresh(pages[key]) }?.let { return it }
        // The query sends search trimmed, while the key keeps the untrimmed text.
        val path = AnimeJsonParser.buildUrl(
            "/api/v1/anime/catalog",
            KPair("q", search.trim()), KPair("category_id", category), KPair("genre", genre), KPair("area", area),
            KPair("year", year?.toString().orEmpty()), KPair("sort", sort), KPair("page", AnimeJsonParser.ensureLimit(page)),
        )
        val result = AnimeJsonParser.parsePagedItems(getJson(path), mediaURL)
        synchronized(this) { pages[key] = Entry(result, System.currentTimeMillis()) }
        return result
    }

    fun hasCatalog(search: String, category: String, genre: String, area: String, year: Int?, sort: String): Boolean =
        cachedCatalog(search, category, genre, area, year, sort) != null

    /** The cached first page of a catalogue query. */
    @Synchronized
    fun cachedCatalog(search: String, category: String, genre: String, area: String, year: Int?, sort: String): AnimePage? =
        fresh(pages[catalogKey(search, category, genre, area, year, sort) + "\u0000" + 1])

    suspend fun loadCatalogPage(section: Int, page: Int, pageSize: Int, forceRefresh: Boolean, getJson: suspend (String) -> JSONObject): AnimePage {
        // pageSize is not part of this key.
        val key = "section\u0000$section\u0000$page"
        if (!forceRefresh) synchronized(this) { fresh(pages[key]) }?.let { return it }
        val path = AnimeJsonParser.buildUrl(
            "/api/v1/anime/catalog",
            KPair("category_id", section.toString()), KPair("page", AnimeJsonParser.ensureLimit(page)),
            KPair("page_size", AnimeJsonParser.ensureLimit(pageSize)),
        )
        val result = AnimeJsonParser.parsePagedItems(getJson(path), mediaURL)
        synchronized(this) { pages[key] = Entry(result, System.currentTimeMillis()) }
        return result
    }

    fun hasCatalogPage(section: Int, page: Int): Boolean = cachedCatalogPage(section, page) != null

    @Synchronized
    fun cachedCatalogPage(section: Int, page: Int): AnimePage? = fresh(pages["section\u0000$section\u0000$page"])

    /**
     * Filter options have a single entry with no key, so a forced load replaces it for every
     * caller.
     */
    suspend fun loadFilterOptions(forceRefresh: Boolean, getJson: suspend (String) -> JSONObject): AnimeFilters {
        if (!forceRefresh) cachedFilterOptions()?.let { return it }
        val result = AnimeJsonParser.parseFilters(getJson("/api/v1/anime/filters"))
        synchronized(this) { filters = Entry(result, System.currentTimeMillis()) }
        return result
    }

    fun hasFilterOptions(): Boolean = cachedFilterOptions() != null

    @Synchronized
    fun cachedFilterOptions(): AnimeFilters? = fresh(filters)

    /** The favourite flag set here for a title since the last refresh, or null. */
    @Synchronized
    fun favoriteOverride(id: String): Boolean? = favorites[id]

    /**
     * The override stays until refreshFavorites runs, however old it is.
     */
    @Synchronized
    fun updateFavorite(id: String, favorite: Boolean) {
        favorites[id] = favorite
    }

    /** Forgets the local flags, so the next loads show the server's state. */
    @Synchronized
    fun refreshFavorites() {
        favorites.clear()
    }

    private companion object {
        /**
         * 5 minutes, which is 300000 ms, for every cached entry.
         */
        const val TTL_MS = 5L * 60 * 1000
    }
}
