/*
 * Answers search queries from a local store when possible and otherwise requests the search API,
 * saving each response before it parses items and the next cursor. A mutex serializes searches.
 * The relay client and the session client share one ResourceFetcher, which is reopened before each
 * network request and cancelled as soon as that request ends or is cancelled.
 */
package app.anime

import android.content.Context
import android.net.Uri
import app.session.SessionClient
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Search API access with responses cached in a local store. */
internal class SearchRepository(
    context: Context,
    private val contentScope: ContentScope,
) {
    /**
     * This single instance goes to both the relay and the client, so resume and cancelAll reach
     * all of their requests.
     */
    private val contentRequestSlot = ResourceFetcher()
    private val searchApi = SessionClient(
        RelayManager(context, contentRequestSlot),
        contentRequestSlot,
        true,
    )
    /**
     * Keeps searches one at a time, so cancelAll from one search cannot hit another search's
     * request on the shared slot.
     */
    private val readLock = Mutex()
    private val localStore = SearchResponseStore(
        context.getSharedPreferences("search_results_v3", Context.MODE_PRIVATE),
        DeviceFingerprint.FACTORY.create(context, contentScope),
    )

    suspend fun search(query: String, after: String, suggest: Boolean): SearchPage = readLock.withLock {
        // Builds only a percent-encoded query string in the form q=…&after=…&suggest=1|0.
        val path = Uri.Builder().appendQueryParameter("q", query).appendQueryParameter("after", after).appendQueryParameter("suggest", if (suggest) "1" else "0").build().encodedQuery!!
        val cacheKey = localStore.cacheKey(query, after, suggest)
        val data = withContext(Dispatchers.IO) { localStore.load(cacheKey) }
            ?: coroutineScope {
                // Needed every time, because the watcher's finally block calls cancelAll after
                // every network attempt.
                contentRequestSlot.resume()
                // UNDISPATCHED lets the watcher enter its try block right away, so cancelAll
                // also runs when the scope is cancelled before the watcher would first be dispatched.
                val cancelWatcher = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        contentRequestSlot.cancelAll()
                    }
                }
                try {
                    withContext(Dispatchers.IO) {
                        // A cancelled search sends no request, and a cancellation during the
                        // request keeps its response from being saved.
                        ensureActive()
                        searchApi.sendRequest("GET", contentScope.appendScope("/api/v1/search?$path"), null, "") { coroutineContext[kotlinx.coroutines.Job]?.isActive != false }.also {
                            ensureActive()
                            localStore.save(cacheKey, it, searchApi.resolveBaseUrl())
                        }
                    }
                } finally {
                    // Cancelling the watcher runs its finally block, so cancelAll follows success,
                    // failure and cancellation alike.
                    cancelWatcher.cancel()
                }
            }
        // The second argument is a parsed copy of the item, so adding search_click_token (empty
        // when click_token is absent) leaves item unchanged.
        val items = ApiHelpersKt.toJsonObjectList(data.optJSONArray("items")).map { item ->
            Show.Companion.fromJson(item, JSONObject(item.toString()).put("search_click_token", item.optString("click_token")))
        }
        // An absent cursor yields an empty string.
        val nextAfter = data.optString("next_cursor")
        SearchPage(items, nextAfter)
    }

    companion object {
        fun clearSavedSearches(context: Context) = SearchResponseStore.clear(context)
    }
}
