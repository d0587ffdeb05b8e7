/*
 * Keeps stored previews of personal collection responses tied to the current owner, session and
 * global generation. Each instance reads its owner key from the store and shares a weakly cached
 * session state with other instances of that owner. It also snapshots the state's counter and the
 * global generation. Public calls first run syncOwner, which reattaches to a changed owner and
 * rebuilds the limiter when a snapshot is stale. read stores a projected preview only while every
 * snapshot still matches; refresh and bumpGeneration invalidate those snapshots.
 */
package app.anime

import android.content.Context
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext

internal class PersonalPreview(
    private val previews: ConfigBundle,
    private val content: String,
    private val kinds: List<String>,
    private val project: (JSONObject) -> JSONObject,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val transientKind: (String) -> Boolean = { _ -> false },
) {
    companion object {
        /**
         * A process-wide counter: after a bump, every instance rebuilds its limiter and rejects
         * results from reads that started before the bump.
         */
        private val generation = AtomicLong()
        private val cache = linkedMapOf<String?, WeakReference<RequestIdGenerator>>()

        fun initialize(context: Context) {
            bumpGeneration()
            ConfigBundle.initialize(context.getSharedPreferences("personal_preview_v1", 0))
        }

        fun bumpGeneration() { generation.incrementAndGet() }

        // One shared state per owner; null once 32 live owners are cached.
        private fun findState(key: String?) = synchronized(cache) {
            var value = cache[key]?.get()
            if (cache[key] == null || value == null) {
                // Cleared references are pruned before the size check, so the cap of 32 counts
                // only live owners.
                cache.entries.removeAll { it.value.get() == null }
                value = if (cache.size < 32) RequestIdGenerator().also { cache[key] = WeakReference(it) } else null
            }
            value
        }

    }

    private val lock = Any()
    @Volatile private var ownerKey = previews.lookup("personal-owner:$content")
    private val existingState = findState(ownerKey)
    // When no shared state is obtained, the instance gets a private state, never serves previews
    // from loadPreview and never stores them.
    @Volatile private var active = existingState != null
    @Volatile private var state = existingState ?: RequestIdGenerator()
    @Volatile private var stateVersion = state.counter.get()
    @Volatile private var generationSeen = generation.get()
    @Volatile private var lastOwnerKey = ownerKey
    @Volatile private var rateLimiter = ShowLoader(30_000L, 12, clock)

    fun cacheKey(): String {
        syncOwner()
        // Empty when inactive; otherwise it changes after bumpGeneration, e.g. session s at
        // generation 3 gives "s:3".
        return if (active) "${state.sessionId}:$generationSeen" else ""

    }

    fun loadPreview(kind: String): JSONObject? {
        syncOwner()
        if (!active) return null
        val key = buildRequestKey(kind, 1)
        // A kind that is neither listed nor transient throws in buildRequestKey before any lookup.
        return rateLimiter.cached(previews.lookup(key), 300_000L)?.let { JSONObject(it) }
    }

    fun refresh(force: Boolean = false, retainPreviewKinds: Set<String> = emptySet()) {
        // Advancing the shared counter outside the lock makes other instances of this owner resync
        // on their next call, while this instance records the new value itself.
        state.nextCount()
        synchronized(lock) {
            stateVersion = state.counter.get()
            rateLimiter = ShowLoader(30_000L, 12, clock)
            generationSeen = generation.get()
        }
        // Stored previews are kept when the call is forced or when the owner changed since this
        // instance last synced.
        if (!force && ownerKey == previews.lookup("personal-owner:$content"))
            previews.remove(kinds.filterNot(retainPreviewKinds::contains).map { buildRequestKey(it, 1) })
    }

    suspend fun read(
        kind: String,
        version: Int,
        force: Boolean = false,
        fetch: suspend () -> JSONObject,
    ): JSONObject {
        // Retried once if the session or generation changed while the request ran.
        repeat(2) {
            syncOwner()
            val sessionVersion = stateVersion
            val cacheKey = buildRequestKey(kind, version)
            // This local shadows the field: it holds the value stored under the request key and is
            // used to detect an overwrite during the fetch.
            // This read's own store moves it along, so only another writer's change counts.
            var ownerKey = previews.lookup(cacheKey)
            // The loader reuses a body by request and owner, so another kind or page is never served for this one.
            val body = rateLimiter.loadText("$cacheKey|$ownerKey", force || !active) {
                val response = fetch()
                coroutineContext.ensureActive()
                if (ownerKey != previews.lookup(cacheKey))
                    throw CancellationException("personal request owner changed")
                // Only listed kinds at version 1 are projected. A projection that throws is
                // skipped, and storeIfCurrent checks the snapshots again at write time.
                if (active && kind in kinds && version == 1 &&
                    sessionVersion == state.counter.get() && generationSeen == generation.get()
                ) runCatching { project(response) }.getOrNull()?.let {
                    previews.storeIfCurrent(cacheKey, it, ownerKey) {
                        sessionVersion == state.counter.get() && generationSeen == generation.get()
                    }.also { stored -> if (stored) ownerKey = it.toString() }
                }
                response.toString()
            }
            coroutineContext.ensureActive()
            if (ownerKey != previews.lookup(cacheKey))
                throw CancellationException("personal response owner changed")
            // A stale result is dropped and the loop fetches again; a second stale result ends in
            // the IOException below.
            if (sessionVersion == state.counter.get() && generationSeen == generation.get()) return JSONObject(body)
        }
        throw IOException("Personal collection changed during read")
    }

    private fun syncOwner() {
        synchronized(lock) {
            val latest = previews.lookup("personal-owner:$content")
            if (latest != ownerKey) {
                ownerKey = latest
                // If the new owner has no shared state, the instance becomes inactive with a fresh
                // private state.
                findState(latest).also {
                    active = it != null
                    state = it ?: RequestIdGenerator()
                }
            }
            if (generationSeen != generation.get() || stateVersion != state.counter.get() || lastOwnerKey != ownerKey) {
                stateVersion = state.counter.get(); rateLimiter = ShowLoader(30_000L, 12, clock)
                generationSeen = generation.get(); lastOwnerKey = ownerKey
            }
        }
    }

    private fun buildRequestKey(kind: String, version: Int): String {
        // Example: content c, kind list and version 1 give personal:v1:c:list:1; a version outside
        // 1 to 1000 throws.
        require((kind in kinds || transientKind(kind)) && version in 1..1000)
        return buildString { append("personal:v1").append(':').append(content).append(':').append(kind).append(':').append(version) }
    }
}

/** ShowLoader.load with a suspending block (its Java signature types the block as a plain Function1). */
@Suppress("UNCHECKED_CAST")
private suspend fun ShowLoader.loadText(token: String?, force: Boolean, block: suspend () -> String): String =
    load(token, force, block as Function1<Any?, Any?>) as String
