/*
 * The app's single data facade: the activity builds it and the UI calls it for the account, QR
 * login, favourites, follows, watch progress, comments, reviews, drama pages, the update manifest
 * and cache housekeeping. Anime calls go to AnimeRepository; other channels send their requests
 * through the same SessionClient with the stored session token.
 */
package app.repo

import android.content.ComponentCallbacks2
import android.content.Context
import android.net.Uri
import android.os.Build
import app.anime.ActionHandler
import app.anime.AnimeCard
import app.anime.AnimeCategoryFilterOptions
import app.anime.AnimeRepository
import app.anime.BrowseTag
import app.anime.CategoryItem
import app.anime.ContentScope
import app.anime.HomeFeedUrlBuilder
import app.anime.ImageLoader
import app.anime.PlaybackResolver
import app.anime.PreviewCache
import app.anime.RelayManager
import app.anime.RemoteSource
import app.anime.ResourceFetcher
import app.anime.SearchRepository
import app.anime.Show
import app.anime.ShowDetail
import app.anime.ShowPage
import app.anime.VideoCache
import app.session.SessionClient
import app.session.SessionManager
import app.tv.ContentType
import app.tv.InstallUtils
import app.tv.ManifestFetcher
import app.tv.PageCache
import app.tv.QrLoginManager
import app.tv.QrPollResult
import app.tv.QrTicket
import app.tv.TvManifest
import app.tv.UpdateEvaluation
import app.tv.UpdateEvaluator
import app.tv.UserSettings
import app.tv.ui.TvPosterCardModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.TimeZone
import kotlin.coroutines.coroutineContext

class ContentRepository(context: Context, private val secure: SessionClient) {
    constructor(context: Context) : this(
        context,
        SessionClient(RelayManager(context.applicationContext, ResourceFetcher()), ResourceFetcher(), true)
    )

    private val appContext = context.applicationContext
    private val sessionManager = SessionManager(appContext, secure)
    // Lazy: AnimeRepository builds a ContentRepository of its own over the same client.
    private val anime by lazy { AnimeRepository(appContext, secure) }
    private val pageCache = PageCache(appContext)
    private val manifestFetcher = ManifestFetcher(secure)
    private val qrLogin = QrLoginManager(secure, { sessionManager }, ::onSessionInstalled)

    /** The shared image loader (covers and avatars). */
    val config: ImageLoader = ImageLoader.obtain(appContext)

    /** Playback progress reporting for the current player. */
    val playbackTracker = PlaybackTracker()

    fun avatarLoader(): ImageLoader = config

    /** Runs block on IO after making sure the secure session is up (the activity's startup job). */
    suspend fun <T> runOnIo(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO) {
        val ctx = coroutineContext
        secure.ensureSession { ctx.isActive }
        block()
    }

    /** Trims memory caches for the system's trim level. */
    fun flushQueues(level: Int) {
        pageCache.clearMemory()
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            synchronized(resolvers) { resolvers.values.forEach { it.clearCache() } }
        }
    }

    /** Clears pages, images, videos and prepared playback. Blocking. */
    fun clearCaches() {
        pageCache.clearAll()
        config.clear()
        VideoCache.INSTANCE.clearCache(appContext)
        anime.clearCaches()
        synchronized(resolvers) { resolvers.values.forEach { it.clearCache() } }
        SearchRepository.clearSavedSearches(appContext)
    }

    // ── account ─────────────────────────────────────────────

    /** The account from the stored session, without network; the guest account when logged out. */
    fun loadProfile(): MemberAccount {
        val saved = sessionManager.loadLoginResponse()
        if (saved == null || sessionManager.currentToken().isBlank()) {
            return MemberAccount(false, "", "", false, "", "", "", 127, null)
        }
        return toAccount(saved.optJSONObject("member") ?: saved, saved.optJSONObject("entitlements"), null)
    }

    /** Fetches the account from the server and returns it. */
    suspend fun refreshAccount(): MemberAccount {
        val response = send("GET", "/api/v1/account", null, true)
        val user = response.optJSONObject("user") ?: response
        return toAccount(user, null, response.optJSONObject("avatarConfig") ?: response.optJSONObject("avatar_config"))
    }

    private fun toAccount(user: JSONObject, entitlements: JSONObject?, avatarConfig: JSONObject?): MemberAccount {
        val vip = ResponseParsersKt.resolveVipLevel(user, entitlements, System.currentTimeMillis() / 1000)
        val avatar = ResponseParsersKt.parseAvatar(user, avatarConfig)
        val userId = user.optString("id").ifBlank { user.optString("user_id") }
        return MemberAccount(
            true, userId, user.optString("nickname").ifBlank { userId },
            vip.first, vip.second, avatar.first, avatar.second
        )
    }

    /** Ends the session on the server (best effort), forgets it locally and drops user caches. */
    suspend fun logOut() {
        runCatching { send("POST", "/api/v1/account/logout", JSONObject(), true) }
        sessionManager.clearSession()
        onSessionInstalled()
    }

    /** Devices signed in to this account. */
    suspend fun fetchDevices(): List<OnlineDeviceSession> =
        ResponseParsersKt.parseSessions(send("GET", "/api/v1/account/devices", null, true))

    // ── QR login ────────────────────────────────────────────

    suspend fun fetchSessionToken(): QrTicket = qrLogin.createQr()

    suspend fun pollLogin(qrId: String): QrPollResult = qrLogin.pollQr(qrId)

    // A new session changes what user-scoped pages and playback show.
    private fun onSessionInstalled() {
        pageCache.evictUserScoped()
        dramaFavorites.clear()
        synchronized(resolvers) { resolvers.values.forEach { it.clearCache() } }
        anime.invalidateEntitlements()
    }

    // ── favourites, follows, progress ───────────────────────

    suspend fun setFavorite(type: ContentType, series: TvPosterCardModel, favorite: Boolean) {
        if (type == ContentType.ANIME) {
            // The card's title goes along, so the favourite is also marked in the local library.
            anime.setFavorite(series.contentId, favorite, series.show)
        } else {
            logLibraryView(type, series.contentId, favorite)
        }
    }

    /** Anime favourite toggle; returns the new state. */
    suspend fun fetchLink(contentId: String, flag: Boolean): Boolean = anime.setFavoriteEnabled(contentId, flag)

    // The drama channels' pages carry no favourite flag: the toggles made here are kept for the session.
    private val dramaFavorites = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    /** A drama's favourite flag as toggled in this session, or null. */
    fun dramaFavorite(contentId: String): Boolean? = dramaFavorites[contentId]

    /** Favourite toggle for the drama channels. */
    suspend fun logLibraryView(type: ContentType, contentId: String, flag: Boolean) {
        send("PUT", scoped(type, "/api/v1/favorites/" + Uri.encode(contentId)), JSONObject().put("enabled", flag), true)
        dramaFavorites[contentId] = flag
        pageCache.evictUserScoped()
    }

    suspend fun setAnimeFollowed(id: String, followed: Boolean) {
        anime.setFavoriteEnabled(id, followed)
    }

    suspend fun setFollowed(type: ContentType, id: String, followed: Boolean) = logLibraryView(type, id, followed)

    /** Saves the watch position of an anime episode. */
    suspend fun runAnimeLibrary(key: String, timestamp: Long) = anime.saveWatchPosition(key, timestamp)

    /** Drops an anime title's cached detail, so its next opening reads the saved position. */
    fun invalidateTitle(titleId: String) = anime.invalidateTitle(titleId)

    /** Saves the watch position of a drama episode. */
    suspend fun prefetchRanking(type: ContentType, key: String, timestamp: Long) {
        val body = JSONObject().put("episode_id", key).put("position_ms", timestamp.coerceIn(0L, 86_400_000L))
        send("PUT", scoped(type, "/api/v1/watch"), body, true)
    }

    /** Forgets the resolved playback of the line being left (note: the episode, url: its line). */
    fun recordEpisode(mode: ContentType, note: String?, url: String?) {
        if (note.isNullOrBlank()) return
        if (mode == ContentType.ANIME) anime.invalidatePlayback(note, url) else resolverFor(mode).evict(note)
    }

    // ── comments, reviews, drama pages, manifest ────────────

    /** Replies under parentId (or top comments when it is blank). */
    suspend fun fetchListing(mode: ContentType, dramaId: String, filter: String, parentId: String): List<Any?> =
        fetchComments(mode, dramaId, filter, parentId, 1)

    suspend fun fetchComments(mode: ContentType, dramaId: String, sort: String, parentId: String, page: Int): List<CommentRow> {
        val json = if (mode == ContentType.ANIME) {
            anime.fetchComments(dramaId, page, sort, parentId, "")
        } else {
            send("GET", scoped(mode, "/api/v1/interactions/comment?drama_id=${Uri.encode(dramaId)}&page=$page" +
                "&sort=${Uri.encode(sort)}&parent_id=${Uri.encode(parentId)}"), null, false)
        }
        return ResponseParsersKt.parseComments(json, System.currentTimeMillis() / 1000, TimeZone.getDefault())
    }

    suspend fun fetchReviews(mode: ContentType, dramaId: String, after: String): List<TvReviewRow> {
        val json = if (mode == ContentType.ANIME) {
            anime.fetchReviews(dramaId, after)
        } else {
            send("GET", scoped(mode, "/api/v1/dramas/${Uri.encode(dramaId)}/reviews?after=${Uri.encode(after)}"), null, false)
        }
        return ResponseParsersKt.parseReviews(json, System.currentTimeMillis() / 1000, TimeZone.getDefault())
    }

    suspend fun fetchFilters(mode: ContentType): ActionHandler? =
        ResponseParsersKt.parseFiltersOrNull(cachedPage(scoped(mode, "/api/v1/dramas/filters"), false))

    suspend fun fetchDramaPage(mode: ContentType, tag: String, page: Int, sort: String = ""): ShowPage? =
        ResponseParsersKt.parseDramaPageOrNull(
            cachedPage(scoped(mode, "/api/v1/dramas?tag=${Uri.encode(tag)}&page=$page&sort=${Uri.encode(sort)}"), false)
        )

    // One seed per repository keeps the pages of a channel's home feed in one shuffled order.
    private val homeSeed = java.util.UUID.randomUUID().toString()
    private val previews = HashMap<ContentScope, PreviewCache>()

    /**
     * A page of the channel's home feed (channel_id 1, 2, 3 in ContentType order). The first page
     * is kept in the channel's preview cache, which serves it when the fetch fails.
     */
    suspend fun fetchHomePage(mode: ContentType, page: Int): ShowPage? {
        val path = HomeFeedUrlBuilder.buildHomeUrl(page, (mode.ordinal + 1).toString(), homeSeed, emptyMap<String, String>(), emptySet<String>(), emptyMap<String, String>(), emptyMap<String, String>())
        val preview = scopeFor(mode).let { scope -> synchronized(previews) { previews.getOrPut(scope) { PreviewCache(appContext, scope) } } }
        val result = try {
            ResponseParsersKt.parseDramaPageOrNull(send("GET", scoped(mode, path), null, false).toString())
        } catch (e: Exception) {
            val cached = if (page == 1) preview.fetchPage(mode.key) else emptyList()
            if (cached.isEmpty() || e is kotlinx.coroutines.CancellationException) throw e
            return ShowPage(cached, false, cached.size)
        }
        if (page == 1 && result != null) preview.saveItems(mode.key, result.items.filterIsInstance<Show>())
        return result
    }

    /** An anime title's loaded detail (favourite flag with the toggles made since, watch progress), or null. */
    fun animeTitle(titleId: String): app.anime.AnimeTitle? = anime.cachedTitleDetail(titleId)

    /** A title with its episodes; an anime title comes from AnimeRepository's detail. */
    suspend fun fetchDramaDetail(mode: ContentType, dramaId: String): ShowDetail? =
        if (mode == ContentType.ANIME) anime.fetchTitleDetail(dramaId, false).let { title ->
            val episodes = title.episodes.map { (it as app.anime.AnimeEpisode).run { app.anime.Episode(id, number, true, "", "", this.title) } }
            ShowDetail(toShow(title.card), episodes, emptyList<Show>())
        } else ResponseParsersKt.parseDramaOrNull(cachedPage(scoped(mode, "/api/v1/dramas/${Uri.encode(dramaId)}"), true))

    // ── grids: channels, filters, catalogue, search, rankings, library ──

    /** The anime category channels; the drama channels have none. */
    suspend fun loadChannels(mode: ContentType): List<CategoryItem> =
        if (mode == ContentType.ANIME) anime.loadCategoryOverview().channels.filterIsInstance<CategoryItem>() else emptyList()

    suspend fun loadFilterOptions(mode: ContentType): AnimeCategoryFilterOptions? =
        if (mode == ContentType.ANIME) anime.loadFilterOptions(false).let { AnimeCategoryFilterOptions(it.genres, it.areas, it.years) } else null

    suspend fun fetchBrowseTags(mode: ContentType): List<BrowseTag> =
        if (mode == ContentType.ANIME) emptyList() else fetchFilters(mode)?.tags.orEmpty()

    suspend fun browseCatalog(mode: ContentType, channel: String, genre: String, area: String, year: Int?, sort: String, tag: String, page: Int): ShowPage? =
        if (mode == ContentType.ANIME) {
            val result = anime.browseCatalog("", channel, genre, area, year, sort, page, false)
            ShowPage(result.items.map { toShow(it as AnimeCard) }, result.hasMore, result.items.size)
        } else {
            fetchDramaPage(mode, tag, page, sort)
        }

    // Search pages by cursor: the cursor a page returns opens the next one.
    private val searchCursors = HashMap<Pair<String, Int>, String>()
    private val searches = HashMap<ContentScope, SearchRepository>()

    suspend fun searchTitles(mode: ContentType, query: String, page: Int): ShowPage? {
        val key = mode.key + "/" + query
        val cursor = if (page <= 1) "" else synchronized(searchCursors) { searchCursors[key to page] } ?: return ShowPage(emptyList<Show>(), false, 0)
        val (items, next) = if (mode == ContentType.ANIME) {
            anime.search(query, cursor).let { result -> result.items.map { toShow(it as AnimeCard) } to result.nextCursor }
        } else {
            val search = scopeFor(mode).let { scope -> synchronized(searches) { searches.getOrPut(scope) { SearchRepository(appContext, scope) } } }
            search.search(query, cursor, false).let { it.items to it.next }
        }
        synchronized(searchCursors) { searchCursors[key to page + 1] = next }
        return ShowPage(items, next.isNotBlank(), items.size)
    }

    /** Anime: the newest titles (the schedule); dramas: the channel's ranking in its market. */
    suspend fun fetchRankingPage(mode: ContentType, market: String, locale: String, page: Int): ShowPage? {
        if (mode == ContentType.ANIME) return browseCatalog(mode, "", "", "", null, "latest", "", page)
        val path = scoped(mode, "/api/v1/dramas?sort=hot&page=$page&market=${Uri.encode(market)}&locale=${Uri.encode(locale)}")
        return ResponseParsersKt.parseDramaPageOrNull(cachedPage(path, false))
    }

    /** History, favourites or liked titles of the logged-in account. */
    suspend fun fetchLibraryPage(mode: ContentType, section: String, page: Int): ShowPage? {
        if (mode == ContentType.ANIME) return ResponseParsersKt.parseDramaPageOrNull(anime.loadLibrarySection(section, page, false).toString())
        return ResponseParsersKt.parseDramaPageOrNull(send("GET", scoped(mode, "/api/v1/library?kind=${Uri.encode(section)}&page=$page"), null, true).toString())
    }

    /** Where the player's danmaku come from. */
    fun danmakuSource(mode: ContentType): RemoteSource = anime

    private fun toShow(card: AnimeCard): Show =
        Show(card.id, card.title, card.summary, card.cover, card.episodeCount, card.finished, JSONObject(), "")

    suspend fun fetchManifest(abi: String): TvManifest = manifestFetcher.fetchManifest(abi)

    /** The update check: this device's release manifest weighed against the running version. */
    suspend fun evaluateUpdate(versionCode: Long, forceUpdate: Boolean): UpdateEvaluation =
        UpdateEvaluator.INSTANCE.evaluate(fetchManifest(InstallUtils.selectAbi(Build.SUPPORTED_ABIS)), versionCode, forceUpdate)

    // ── playback ────────────────────────────────────────────

    @Volatile
    private var userSettings: UserSettings? = null
    private val resolvers = HashMap<ContentScope, PlaybackResolver>()

    /** Keeps the settings whose market and locale scope the international channel's requests. */
    fun applySettings(settings: UserSettings) {
        userSettings = settings
    }

    /** The play response (url, expiry, media type, lines) of an episode; a retry names the failed URL. */
    suspend fun resolvePlayback(mode: ContentType, episodeId: String, variant: String?, isRetry: Boolean, failedUrl: String): JSONObject =
        withContext(Dispatchers.IO) {
            val ctx = coroutineContext
            if (mode == ContentType.ANIME) {
                anime.resolvePlayback(episodeId, variant, isRetry, failedUrl) { ctx.isActive }
            } else {
                // A drama line is its own episode (playbackLines).
                resolverFor(mode).resolvePlayback(variant ?: episodeId, failedUrl, isRetry, { ctx.isActive }, false, true, false)
            }
        }

    /** The server's limit on anime playback retries; the defaults when it cannot be read. */
    suspend fun playbackRetryPolicy(): app.anime.PlaybackRetryPolicy = anime.fetchPlaybackRetryPolicy(false)

    /**
     * An episode's lines: the play response names none, the title detail lists them per episode. A
     * drama lists each line's episode under the same number, so a drama line is that episode.
     */
    suspend fun playbackLines(mode: ContentType, titleId: String, episodeId: String): List<app.anime.PlaybackLine> = withContext(Dispatchers.IO) {
        if (mode != ContentType.ANIME) return@withContext fetchDramaDetail(mode, titleId)?.episodes.orEmpty().filterIsInstance<app.anime.Episode>().let { all ->
            all.filter { it.number == all.firstOrNull { e -> e.id == episodeId }?.number }.map { app.anime.PlaybackLine(it.id, it.sourceTitle.ifBlank { it.lineId }) }
        }
        anime.fetchTitleDetail(titleId, false).episodes.filterIsInstance<app.anime.AnimeEpisode>()
            .firstOrNull { it.id == episodeId }?.lines?.filterIsInstance<app.anime.PlaybackLine>().orEmpty()
    }

    private fun scopeFor(mode: ContentType): ContentScope {
        val settings = userSettings
        return if (mode == ContentType.INTERNATIONAL && settings != null) {
            ContentScope(mode.key, settings.intlMarket, settings.intlLocale)
        } else {
            ContentScope(mode.key)
        }
    }

    private fun resolverFor(mode: ContentType): PlaybackResolver =
        scopeFor(mode).let { scope -> synchronized(resolvers) { resolvers.getOrPut(scope) { PlaybackResolver(appContext, secure, scope) } } }

    // A fresh hit is served from the page cache; otherwise the page is fetched and stored, and a
    // stale hit is served only when the fetch fails.
    private suspend fun cachedPage(path: String, userScoped: Boolean): String? {
        val hit = pageCache.lookup(path)
        if (hit != null && hit.isFresh()) return hit.value as String
        return try {
            val payload = send("GET", path, null, false).toString()
            pageCache.put2(path, payload, 120_000L, 1_800_000L, userScoped, true)
            payload
        } catch (e: Exception) {
            hit?.value as String? ?: throw e
        }
    }

    private fun scoped(mode: ContentType, path: String): String =
        path + (if ('?' in path) "&" else "?") + "channel=" + mode.key

    private suspend fun send(method: String, path: String, body: JSONObject?, requireAuth: Boolean): JSONObject =
        withContext(Dispatchers.IO) {
            val ctx = coroutineContext
            val token = if (requireAuth) sessionManager.requiredToken() else sessionManager.optionalToken()
            secure.sendRequest(method, path, body, token) { ctx.isActive }
        }
}
