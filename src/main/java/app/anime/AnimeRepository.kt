/*
 * Serves anime data for the app by building API paths, sending them through fetch with a session
 * token, and keeping separate caches for playback, titles, comments, danmaku, reviews, search and
 * library pages. Most read methods first call refreshSessionState. It compares the current
 * preference generation, library cache scope and entitlement version with the values it last saw,
 * and resets the caches that depend on whichever changed. Resettable caches live in volatile
 * fields and are replaced with new instances under stateLock, so a caller already holding the old
 * instance finishes against it. Every setFavorite call, whatever its outcome, ends by bumping
 * favoriteVersion so collectors can reload.
 */
package app.anime

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import app.playback.CooldownTracker
import app.repo.ContentRepository
import app.session.SessionClient
import app.session.SessionManager
import app.session.IsoDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

/**
 * Supplies fetchDanmakuNeighboringPages and fetchComments as overrides of RemoteSource.
 */
class AnimeRepository(
    context: Context,
    private val secureStore: SessionClient
) : RemoteSource {
    private val sessionStore = SessionManager(context, secureStore)
    private val appContext = context.applicationContext
    private val authClient = ContentRepository(context, secureStore)
    private val httpClient = DeviceFingerprint.FACTORY.create(context, ContentScope.default)
    /**
     * Backs the review preview cache; clearCaches and initialize wipe this same preference file
     * through ConfigBundle.clear.
     */
    private val reviewsPrefs: SharedPreferences = context.getSharedPreferences(REVIEWS_PREVIEW_PREF, Context.MODE_PRIVATE)
    /**
     * Holds first-page review responses keyed by the reviews base path, and is cleared on every
     * scope change and on clearCaches.
     */
    private val reviewCache = ReviewPreviewCache(
        ConfigBundle(
            reviewsPrefs,
            httpClient,
            cacheVersionKey(),
            12,
            true
        )
    )
    val offlineStore: PlaybackHistory = PlaybackHistory.get(context)
    /**
     * isPersonalSection is true exactly when personalCategoryId maps a section to a category id,
     * the same test loadLibrarySection uses to fetch it as kind favorite. This cache's
     * cacheScopeIdentity is also the value refreshSessionState compares against cacheScope.
     */
    private val libraryCache = PersonalPreview(
        ConfigBundle.create(context, ContentScope.default),
        "anime",
        listOf("history", "favorite", "liked", "favorites_updated"),
        ::animePersonalPreview,
        transientKind = { personalCategoryId(it) != null }
    )
    private val apiClient = ApiHelpers(context, secureStore::resolvePath)
    /**
     * Serves search results and is given the same scope identity function that refreshSessionState
     * compares; its memory part is dropped on every reset.
     */
    private val categoryStore = ScopedPrefStore(context, secureStore::resolvePath, ContentScope.default, libraryCache::cacheKey)
    private val coverPrefetcher = CoverPrefetcher(ImageLoader.obtain(context))
    private val extendedCache = ResponseCache(120_000L, 32)
    /**
     * These caches are volatile because refreshSessionState and clearCaches swap in new instances
     * under stateLock while readers use them without the lock.
     */
    @Volatile
    private var titleCache = ResponseCache(30_000L, 32)
    @Volatile
    private var commentCache = ResponseCache(15_000L, 64)
    @Volatile
    private var danmakuCache = ResponseCache(15_000L, 64)
    @Volatile
    private var retryPolicyCache = ResponseCache(60_000L, 2)
    /**
     * Receives each successfully fetched retry policy; elapsedRealtime keeps counting through
     * device sleep and is not moved by wall-clock changes.
     */
    private val latestResult = CooldownTracker(PlaybackRetryPolicy.DEFAULT, SystemClock::elapsedRealtime, 256)
    /**
     * Holds playback responses by token and episodeId:variant key with an expiry; it is cleared on
     * a scope change and on an entitlement change.
     */
    private val playbackCache = TimedLruCache(TimedLruCache.WallClock.INSTANCE)
    /**
     * Serializes the cache resets in refreshSessionState, clearCaches and invalidateEntitlements.
     */
    private val stateLock = Any()
    /**
     * sessionEpoch, cacheScope and lastSyncTime are the last seen values that refreshSessionState
     * compares against. They start at the values current at construction, so the first refresh
     * resets nothing unless one of them has moved since.
     */
    @Volatile
    private var sessionEpoch = ScopedPrefStore.generation()
    @Volatile
    private var cacheScope = libraryCache.cacheKey()
    @Volatile
    private var lastSyncTime = EntitlementTracker.get()
    @Volatile
    private var pendingTimestamp = -1L
    @Volatile
    private var lastRequestKey = ""
    /**
     * Incremented once in setFavorite's finally block on success, failure or cancellation alike,
     * so collectors of favoriteVersion see every attempt.
     */
    private val favoriteVersionState = MutableStateFlow(0L)
    val favoriteVersion: StateFlow<Long> = favoriteVersionState.asStateFlow()
    private val favoriteChangeCount = AtomicLong()
    /**
     * Stores first-page comment responses together with the generation read before each load; it
     * is cleared on resets.
     */
    private val commentSnapshots = CommentSnapshotStore()
    private val localStore = SessionStore(context)
    private val sessionPrefs: SharedPreferences = context.getSharedPreferences("user-session", Context.MODE_PRIVATE)
    /**
     * Uses a preference file whose name carries the cache version key, and receives both the
     * current member id and memberId itself, which yields an empty string when member_id is unset.
     */
    private val renderedCache = OwnerEntryStore(
        context.getSharedPreferences("anime-rendered-" + cacheVersionKey(), Context.MODE_PRIVATE),
        memberId(),
        ::memberId
    )

    /**
     * Runs on the Default dispatcher and lets apiClient decide whether to request, giving it
     * getJson for the call. Every returned overview, cached or fresh, has the covers of its
     * top-level and section items prefetched.
     */
    suspend fun loadCategoryOverview(category: String = "", forceRefresh: Boolean = false): AnimeHome =
        withContext(Dispatchers.Default) {
            apiClient.loadCategoryOverview(category, forceRefresh) { path -> getJson(path) }
                .also { prefetchCategoryCovers(it) }
        }

    fun hasCachedCategory(category: String = ""): Boolean = apiClient.hasCategory(category)

    /**
     * An id that fails idPattern is ignored with no error. The key must match requestPlayback's
     * form, so a null variant leaves a trailing colon, e.g. episode 42 gives "42:".
     */
    fun invalidatePlayback(episodeId: String, variant: String?) {
        if (AnimeJsonParser.hex32Pattern.matches(episodeId)) {
            playbackCache.remove(episodeId + ":" + (variant ?: ""))
        }
    }

    /**
     * Builds the same scoped key fetchTitleDetail uses, so the next detail load goes to the
     * network.
     */
    fun invalidateTitle(titleId: String) {
        if (AnimeJsonParser.hex32Pattern.matches(titleId)) {
            titleCache.invalidate(titleCacheKey(titleId))
        }
    }

    /**
     * Personal sections are fetched as kind favorite with their category id, and other sections
     * use their own name as kind. The require throws inside the loader when the response's
     * category_id differs from the one requested, so a mismatched page is not returned.
     */
    suspend fun loadLibrarySection(section: String, page: Int, forceRefresh: Boolean) =
        libraryCache.read(section, page, forceRefresh) {
            val categoryId = personalCategoryId(section)
            val kind = if (categoryId != null) "favorite" else section
            val result = fetchAnimePage("library", kind, page, categoryId)
            if (section == "favorites_updated") {
                normalizeFavoritesUpdated(result)
            }
            require(categoryId == null || result.opt("category_id") == categoryId)
            result
        }

    private fun memberId(): String = sessionPrefs.getString("member_id", "").orEmpty()

    /**
     * A lock-free first check lets the common unchanged case return at once; only a detected
     * change takes stateLock.
     */
    fun refreshSessionState() {
        val epoch = ScopedPrefStore.generation()
        val scope = libraryCache.cacheKey()
        val entitlement = EntitlementTracker.get()
        if (epoch == sessionEpoch && scope == cacheScope && entitlement == lastSyncTime) {
            return
        }
        synchronized(stateLock) {
            // Re-read under the lock; another caller may already have reset the caches.
            val currentEpoch = ScopedPrefStore.generation()
            val currentScope = libraryCache.cacheKey()
            val currentEntitlement = EntitlementTracker.get()
            // A new generation or scope clears every session-bound cache and adopts all three
            // values, entitlement included, while an entitlement change alone drops just the
            // playback cache.
            val scopeChanged = !(currentEpoch == sessionEpoch && currentScope == cacheScope)
            val entitlementChanged = currentEntitlement != lastSyncTime
            if (scopeChanged) {
                sessionEpoch = currentEpoch
                cacheScope = currentScope
                lastSyncTime = currentEntitlement
                // Caches are replaced rather than cleared, so a loader still running against the
                // old instance stores its result there and not in the new one.
                reviewCache.clear()
                titleCache = ResponseCache(30_000L, 32)
                commentCache = ResponseCache(15_000L, 64)
                danmakuCache = ResponseCache(15_000L, 64)
                retryPolicyCache = ResponseCache(60_000L, 2)
                commentSnapshots.clear()
                playbackCache.clear()
                categoryStore.clearMemory()
                pendingTimestamp = -1L
                lastRequestKey = ""
            } else if (entitlementChanged) {
                lastSyncTime = currentEntitlement
                playbackCache.clear()
            }
        }
    }

    /**
     * Always requires auth; page goes through pageParam and a missing category id is sent as an
     * empty category_id.
     */
    private suspend fun fetchAnimePage(section: String, kind: String, page: Int, categoryId: Int?): JSONObject {
        val path = AnimeJsonParser.buildUrl(
            "/api/v1/anime/$section",
            "kind" to kind,
            "page" to AnimeJsonParser.ensureLimit(page),
            "category_id" to (categoryId?.toString() ?: "")
        )
        val items = getJson(path, true)
        // Each item's cover_url is rewritten in place through mediaURL before the object is
        // returned, so the cached library page holds resolved URLs.
        for (item in ApiHelpersKt.toJsonObjectList(items.optJSONArray("items"))) {
            item.put("cover_url", secureStore.resolvePath(item.optString("cover_url")))
        }
        return items
    }

    /**
     * Never bypasses the cache. A retry skips the cache read but still stores its fresh response.
     */
    fun resolvePlayback(
        episodeId: String,
        variant: String?,
        isRetry: Boolean,
        failedURL: String,
        active: () -> Boolean
    ): JSONObject = requestPlayback(episodeId, variant, false, isRetry, failedURL, active)

    /**
     * Caches raw JSON text under one fixed key. Any failure other than cancellation, parse errors
     * included, returns defaults, and defaults are never passed to latestResult.
     */
    suspend fun fetchPlaybackRetryPolicy(forceRefresh: Boolean): PlaybackRetryPolicy {
        refreshSessionState()
        return try {
            val raw = retryPolicyCache.getOrLoad("playback-retry-policy", forceRefresh) {
                getJson("/api/v1/anime/playback-retry-policy").toString()
            }
            val policy = AnimeJsonParser.parseRetryPolicy(JSONObject(raw), PlaybackRetryPolicy.DEFAULT)
            latestResult.updatePolicy(policy)
            policy
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PlaybackRetryPolicy.DEFAULT
        }
    }

    // Warms the danmaku cache for the current minute and the one before it.
    suspend fun prefetchDanmaku(titleId: String, episodeId: String, positionMs: Long) {
        val safeTitleId = AnimeJsonParser.ensureId(titleId)
        val safeEpisodeId = AnimeJsonParser.ensureId(episodeId)
        // The position is clamped to 0..86399999 and cut to whole minutes. For example, 125000 ms
        // gives minute 2, which fetches 60000–120000 and then 120000–180000. At position 0 only
        // 0–60000 is fetched, and each window equals the 60000 ms maximum range.
        val minute = positionMs.coerceIn(0L, MAX_PLAYBACK_POSITION_MS - 1L) / 60_000L
        if (minute > 0L) {
            val previousFrom = (minute - 1L) * 60_000L
            fetchDanmakuNeighboringPages(
                safeTitleId,
                safeEpisodeId,
                previousFrom,
                (previousFrom + 60_000L).coerceAtMost(MAX_PLAYBACK_POSITION_MS),
                1
            )
        }
        val from = minute * 60_000L
        fetchDanmakuNeighboringPages(
            safeTitleId,
            safeEpisodeId,
            from,
            (from + 60_000L).coerceAtMost(MAX_PLAYBACK_POSITION_MS),
            1
        )
    }

    suspend fun getJson(path: String, requireAuth: Boolean = false): JSONObject =
        fetch("GET", path, null, requireAuth)

    private fun prefetchCategoryCovers(overview: AnimeHome) {
        coverPrefetcher.prefetch(overview.hero + overview.sections.flatMap { (it as Section).items })
    }

    /**
     * Switches to IO and captures the calling coroutine's context, so active turns false once that
     * coroutine is cancelled; both CancellationScope.runWithActive and sendRequest receive the check.
     */
    suspend fun fetch(method: String, path: String, body: JSONObject?, requireAuth: Boolean): JSONObject =
        withContext(Dispatchers.IO) {
            val callContext = coroutineContext
            val active = { callContext.isActive }
            CancellationScope.INSTANCE.runWithActive(active) {
                // Unauthenticated calls still pass whatever optionalToken returns.
                val token = if (requireAuth) sessionStore.requiredToken() else sessionStore.optionalToken()
                secureStore.sendRequest(method, path, body, token, active)
            } as JSONObject
        }

    /**
     * Not suspending, so it blocks the caller's thread. The caller's active check is passed to
     * both the token lookup and the request.
     */
    private fun requestPlayback(
        episodeId: String,
        variant: String?,
        bypassCache: Boolean,
        isRetry: Boolean,
        failedURL: String,
        active: () -> Boolean
    ): JSONObject {
        refreshSessionState()
        val safeEpisodeId = AnimeJsonParser.ensureId(episodeId)
        require(variant == null || AnimeJsonParser.slugPattern.matches(variant))
        // For example, episode 42 with variant hd gives "42:hd", and with no variant "42:".
        val cacheKey = safeEpisodeId + ":" + (variant ?: "")
        val token = CancellationScope.INSTANCE.runWithActive(active) { sessionStore.requiredToken() } as String
        if (!bypassCache && !isRetry) {
            // Entries are looked up by token as well as key.
            val cached = playbackCache.get(token, cacheKey) as String?
            if (cached != null) {
                return JSONObject(cached)
            }
        }
        val body = AnimeJsonParser.buildPlaybackRequest(variant, bypassCache, isRetry, failedURL)
        val response = AnimeJsonParser.parseVariantsResponse(
            CancellationScope.INSTANCE.runWithActive(active) {
                secureStore.sendRequest("POST", "/api/v1/anime/episodes/$safeEpisodeId/play", body, token, active)
            } as JSONObject,
            System.currentTimeMillis()
        )
        // A retry replaces any stored entry. A missing or unparsable expires_at is stored as
        // expiry 0.
        if (!bypassCache) {
            val expiresAt = runCatching { IsoDateTime.parseMillis(response.getString("expires_at")) }.getOrDefault(0L)
            playbackCache.put(token, cacheKey, response.toString(), expiresAt)
        }
        return response
    }

    fun reviewsPath(titleId: String): String =
        "/api/v1/anime/titles/" + AnimeJsonParser.ensureId(titleId) + "/reviews"

    /**
     * Pages after the first always go to the network uncached.
     */
    suspend fun fetchReviews(titleId: String, after: String): JSONObject {
        val basePath = reviewsPath(titleId)
        val path = AnimeJsonParser.buildUrl(basePath, "after" to after)
        if (after.isEmpty()) {
            // Only the first page goes through the preview cache.
            return reviewCache.getOrLoad(basePath) { getJson(path) }
        }
        return getJson(path)
    }

    suspend fun loadCatalogPage(section: Int, page: Int, pageSize: Int, forceRefresh: Boolean) =
        apiClient.loadCatalogPage(section, page, pageSize, forceRefresh) { path -> getJson(path) }

    fun hasCatalogPage(section: Int, page: Int): Boolean = apiClient.hasCatalogPage(section, page)

    /**
     * A blank or whitespace-only query returns an empty result without a request. Both the cached
     * and fetched paths prefetch covers, and only the fetch gets the current origin.
     */
    suspend fun search(query: String, cursor: String = "", forceRefresh: Boolean = false): AnimeSearchPage {
        refreshSessionState()
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            return AnimeSearchPage(emptyList<AnimeCard>(), "")
        }
        val cached = categoryStore.cachedSearch(trimmed, cursor, forceRefresh)
        if (cached != null) {
            coverPrefetcher.prefetch(cached.items)
            return cached
        }
        val result = categoryStore.search(trimmed, cursor, forceRefresh, secureStore::resolveBaseUrl) { path ->
            getJson(path)
        }
        coverPrefetcher.prefetch(result.items)
        return result
    }

    /**
     * The title cache holds raw JSON text that is parsed with mediaURL on every call, so a hit
     * still produces newly built objects.
     */
    suspend fun fetchTitleDetail(titleId: String, forceRefresh: Boolean): AnimeTitle {
        refreshSessionState()
        val safeTitleId = AnimeJsonParser.ensureId(titleId)
        val raw = titleCache.getOrLoad(titleCacheKey(safeTitleId), forceRefresh) {
            getJson("/api/v1/anime/titles/$safeTitleId").toString()
        }
        val detail = AnimeJsonParser.parseSeriesDetail(JSONObject(raw), secureStore::resolvePath)
        coverPrefetcher.prefetch(listOf(detail.card))
        return detail
    }

    /**
     * Scoped through httpClient, so the same id maps to different keys in different scopes.
     */
    fun titleCacheKey(titleId: String): String = httpClient.fingerprint("anime:title:" + titleId)

    /**
     * The position is clamped to 0..86400000 ms, so -5 is sent as 0. The request is always
     * authenticated through sendApi.
     */
    suspend fun saveWatchPosition(episodeId: String, positionMs: Long) {
        val safeId = AnimeJsonParser.ensureId(episodeId)
        val path = "/api/v1/anime/watch"
        val payload = JSONObject()
            .put("episode_id", safeId)
            .put("position_ms", positionMs.coerceIn(0L, MAX_PLAYBACK_POSITION_MS))
        sendApi(
            "PUT",
            path,
            payload
        )
    }

    override suspend fun fetchDanmakuNeighboringPages(
        titleId: String,
        episodeId: String,
        fromMs: Long,
        toMs: Long,
        siblingPageNumber: Int
    ): DanmakuPage {
        // The window must start at 0 or later, be non-empty, span at most 60000 ms and end by
        // 86400000. So 60000–120000 passes, while 0–61000 and 5000–5000 throw.
        val windowMs = toMs - fromMs
        require(fromMs >= 0L && toMs > fromMs && windowMs <= MAX_DANMAKU_RANGE_MS && toMs <= MAX_PLAYBACK_POSITION_MS)
        refreshSessionState()
        val safeTitleId = AnimeJsonParser.ensureId(titleId)
        val safeEpisodeId = AnimeJsonParser.ensureId(episodeId)
        val safePageNumber = AnimeJsonParser.ensureLimit(siblingPageNumber)
        // The page number is part of the key, so each page of the same window is cached
        // separately.
        val cacheKey = "$safeTitleId:$safeEpisodeId:$fromMs:$toMs:$safePageNumber"
        val response = danmakuCache.getOrLoad(cacheKey) {
            val path = AnimeJsonParser.buildUrl(
                "/api/v1/anime/interactions/danmaku",
                "drama_id" to safeTitleId,
                "episode_id" to safeEpisodeId,
                "from_ms" to fromMs.toString(),
                "to_ms" to toMs.toString(),
                "page" to safePageNumber
            )
            val loaded = getJson(path)
            val loadedItems = ApiHelpersKt.toJsonObjectList(loaded.optJSONArray("items")).map { DanmakuItem.companion.fromJson(it) }
            // A response with any item outside [fromMs, toMs) throws inside the loader. The check
            // after the load repeats it on the text the cache returns.
            require(loadedItems.all { item -> item.positionMs in fromMs until toMs })
            loaded.toString()
        }
        val json = JSONObject(response)
        val parsed = ApiHelpersKt.toJsonObjectList(json.optJSONArray("items")).map { DanmakuItem.companion.fromJson(it) }
        require(parsed.all { item -> item.positionMs in fromMs until toMs })
        // Duplicate ids keep their first occurrence. has_more must be present, since getBoolean
        // throws without it.
        return DanmakuPage(parsed.distinctBy { it.id }, json.getBoolean("has_more"))
    }

    /**
     * Always authenticated.
     */
    suspend fun sendApi(method: String, path: String, body: JSONObject): JSONObject =
        fetch(method, path, body, true)

    /**
     * Runs on the Default dispatcher; apiClient chooses between cache and network, and every
     * returned page has its item covers prefetched.
     */
    suspend fun browseCatalog(
        search: String,
        category: String,
        genre: String,
        area: String,
        year: Int?,
        sort: String,
        page: Int,
        forceRefresh: Boolean
    ): AnimePage = withContext(Dispatchers.Default) {
        apiClient.browse(search, category, genre, area, year, sort, page, forceRefresh) { path -> getJson(path) }
            .also { coverPrefetcher.prefetch(it.items) }
    }

    fun hasCachedCatalog(search: String, category: String, genre: String, area: String, year: Int?, sort: String): Boolean =
        apiClient.hasCatalog(search, category, genre, area, year, sort)

    /**
     * Cache-only read. Covers are prefetched only on a hit.
     */
    fun cachedCatalog(search: String, category: String, genre: String, area: String, year: Int?, sort: String): AnimePage? {
        val page = apiClient.cachedCatalog(search, category, genre, area, year, sort)
        if (page != null) {
            coverPrefetcher.prefetch(page.items)
        }
        return page
    }

    fun cachedFilterOptions() = apiClient.cachedFilterOptions()

    fun cachedCategoryOverview(category: String = ""): AnimeHome? {
        val overview = apiClient.cachedCategoryOverview(category)
        if (overview != null) {
            prefetchCategoryCovers(overview)
        }
        return overview
    }

    fun cachedCatalogPage(section: Int, page: Int) = apiClient.cachedCatalogPage(section, page)

    /**
     * Never sends a request. An invalid id or a missed peek returns null, and runCatching turns
     * any parse failure into null.
     */
    fun cachedTitleDetail(id: String): AnimeTitle? {
        refreshSessionState()
        if (!AnimeJsonParser.hex32Pattern.matches(id)) {
            return null
        }
        val raw = titleCache.peek(titleCacheKey(id)) ?: return null
        return runCatching {
            val detail = AnimeJsonParser.parseSeriesDetail(JSONObject(raw), secureStore::resolvePath)
            // A locally toggled favorite wins over the cached server state.
            val favorite = apiClient.favoriteOverride(id)
            if (favorite != null && favorite != detail.favorite) {
                AnimeTitle.copyWithDefaults(detail, AnimeCard.`copy$default`(detail.card, null, null, null, null, 0, null, null, 0, null, false, 0, null, null, false, 0.0, 0L, null, null, favorite, 0, null, null, 0x3BFFFF, null), null, null, favorite, null, 0, 0L, 0L, null, null, null, null, null, 0, null, 0x7FF6, null)
            } else {
                detail
            }
        }.getOrNull()
    }

    /**
     * Unlike a scope reset, it leaves sessionEpoch and cacheScope as they were and only adopts the
     * current entitlement. The review preference file is wiped before the lock is taken.
     */
    fun clearCaches() {
        ConfigBundle.clear(reviewsPrefs)
        synchronized(stateLock) {
            lastSyncTime = EntitlementTracker.get()
            reviewCache.clear()
            titleCache = ResponseCache(30_000L, 32)
            commentCache = ResponseCache(15_000L, 64)
            danmakuCache = ResponseCache(15_000L, 64)
            retryPolicyCache = ResponseCache(60_000L, 2)
            commentSnapshots.clear()
            playbackCache.clear()
            categoryStore.clearMemory()
            pendingTimestamp = -1L
            lastRequestKey = ""
        }
    }

    /**
     * Advances the shared entitlement version and adopts it at once, so the next
     * refreshSessionState sees no change from this call; the playback cache is dropped here
     * instead.
     */
    fun invalidateEntitlements() {
        val version = EntitlementTracker.advance()
        synchronized(stateLock) {
            lastSyncTime = version
            playbackCache.clear()
        }
    }

    /**
     * Only page 1 is cached, which is why cacheKey leaves out the page; every other page always
     * hits the network.
     */
    override suspend fun fetchComments(
        titleId: String,
        page: Int,
        sort: String,
        parentId: String,
        episodeId: String
    ): JSONObject {
        refreshSessionState()
        val safeTitleId = AnimeJsonParser.ensureId(titleId)
        val pageParam = AnimeJsonParser.ensureLimit(page)
        // Replies are always listed newest first.
        val effectiveSort = if (parentId.isEmpty()) sort else "latest"
        val cacheKey = "$safeTitleId:$episodeId:$effectiveSort:$parentId"
        val path = AnimeJsonParser.buildUrl(
            "/api/v1/anime/interactions/comment",
            "drama_id" to safeTitleId,
            "page" to pageParam,
            "sort" to effectiveSort,
            "parent_id" to parentId,
            "episode_id" to episodeId
        )
        if (page != 1) {
            return getJson(path)
        }
        // The generation is read before the load and stored with the snapshot, and the cache
        // instance is captured so that the identity check below can detect a reset made during the
        // load.
        val generation = commentSnapshots.generation()
        val cache = commentCache
        val raw = cache.getOrLoad(cacheKey) { getJson(path).toString() }
        // Skip the snapshot if the caches were reset while loading.
        if (cache === commentCache) {
            commentSnapshots.put(cacheKey, raw, generation)
        }
        return JSONObject(raw)
    }

    /**
     * favorite_count is null when missing or JSON null, and negative values become 0. The finally
     * block runs on success, failure and cancellation. It drops the cached title, reloads
     * favorites through apiClient if the local update never happened, invalidates the library
     * cache and bumps both counters.
     */
    suspend fun setFavorite(titleId: String, enabled: Boolean, target: Show?): AnimeFavoriteResult {
        // Set once the local favorite state has been updated; otherwise it is refreshed afterwards.
        var applied = false
        try {
            val safeTitleId = AnimeJsonParser.ensureId(titleId)
            val path = "/api/v1/anime/favorites/${safeTitleId}"
            val payload = JSONObject().put("enabled", enabled)
            val response = sendApi("PUT", path, payload)
            // Falls back to the requested value when the response has no favorite field.
            val favorite = response.optBoolean("favorite", enabled)
            val favoriteCount = if (response.has("favorite_count") && !response.isNull("favorite_count")) {
                response.optLong("favorite_count", 0L).coerceAtLeast(0L)
            } else {
                null
            }
            apiClient.updateFavorite(safeTitleId, favorite)
            applied = true
            if (target != null) {
                withContext(Dispatchers.IO) {
                    offlineStore.setMark(target, "favorite", favorite, 0L, null)
                }
            }
            // An unfavorited title also loses its rendered entry.
            if (!favorite) {
                withContext(Dispatchers.IO) {
                    renderedCache.removeByTitle(safeTitleId)
                }
            }
            return AnimeFavoriteResult(favorite, favoriteCount)
        } finally {
            invalidateTitle(titleId)
            if (!applied) {
                apiClient.refreshFavorites()
            }
            favoriteChangeCount.incrementAndGet()
            libraryCache.refresh()
            favoriteVersionState.update { it + 1L }
        }
    }

    suspend fun setFavoriteEnabled(titleId: String, enabled: Boolean): Boolean =
        setFavorite(titleId, enabled, null).favorite

    suspend fun loadFilterOptions(forceRefresh: Boolean) =
        apiClient.loadFilterOptions(forceRefresh) { path -> getJson(path) }

    fun hasFilterOptions(): Boolean = apiClient.hasFilterOptions()

    companion object {
        private const val REVIEWS_PREVIEW_PREF = "anime_reviews_preview_v1"
        private const val MAX_DANMAKU_RANGE_MS = 60_000L
        // 86400000 ms is 24 hours, the cap for watch positions and danmaku windows.
        private const val MAX_PLAYBACK_POSITION_MS = 86_400_000L

        // Wipes the scoped preference store and the review preview file. Both are stored in
        // preferences, so their contents outlive any single repository instance.
        fun initialize(context: Context) {
            ScopedPrefStore.clear(context)
            ConfigBundle.clear(context.getSharedPreferences(REVIEWS_PREVIEW_PREF, Context.MODE_PRIVATE))
        }
    }
}
