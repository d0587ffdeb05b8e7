/*
 * Caches pages of shows per channel in a private SharedPreferences file, as JSON stamped with the
 * save time, and serves them back in an order chosen by RecencyOrder. Every entry is keyed under
 * the device fingerprint for "home", and a "namespace" entry records which fingerprint wrote the
 * file. Reads return nothing while that entry differs, and the next save wipes the file and claims
 * it. All reads and writes hold one process-wide lock and run on the IO dispatcher.
 */
package app.anime

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PreviewCache(
    private val prefs: SharedPreferences,
    private val namespace: DeviceFingerprint,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Opens a separate preferences file per content scope and gets the fingerprint from the shared
     * factory.
     */
    constructor(context: Context, contentScope: ContentScope) : this(
        prefs = context.getSharedPreferences(fileNameFor(contentScope), Context.MODE_PRIVATE),
        namespace = DeviceFingerprint.FACTORY.create(context, contentScope),
    )

    suspend fun fetchPage(
        channel: String,
        exclude: Set<String> = emptySet(),
        fresh: Boolean = false,
    ): List<Show> = withContext(Dispatchers.IO) {
        // readHeadIds takes LOCK again inside this block; JVM monitors are re-entrant, so this
        // does not deadlock.
        synchronized(LOCK) {
            val cached = readCachedItems(channel)
                .filter { it.showId !in exclude }
            RecencyOrder.pickNext(
                cached.shuffled(),
                readHeadIds(channel),
                if (isHomeNamespace()) prefs.getString(buildKey("next", channel), null) else null,
                fresh,
            ) { (it as Show).showId }.also {
                // The "next" marker is used once: it is removed after every pick.
                if (isHomeNamespace()) prefs.edit().remove(buildKey("next", channel)).commit()
            }
        }
    }

    suspend fun saveItems(channel: String, items: List<Show>) = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            val arr = JSONArray()
            // Keeps the first occurrence of each showId and at most 12 shows.
            items.distinctBy { it.showId }.take(12).forEach { show ->
                arr.put(
                    JSONObject()
                        .put("id", show.showId)
                        .put("title", show.title)
                        .put("summary", show.summary)
                        .put("cover_url", show.coverUrl)
                        .put("episode_count", show.episodeCount)
                        .put("finished", show.isFinished)
                        .put("metadata", show.metadata)
                        .put("play_episode_id", show.playEpisodeId),
                )
            }
            val payload = JSONObject()
                .put("at", clock())
                .put("items", arr)
                .toString()
            // A serialized page over 262,144 bytes is silently not stored, and no other entries
            // are touched.
            if (payload.toByteArray().size > 262_144) return@withContext

            // When the stored namespace is foreign, this editor clears every key before anything
            // else is written.
            val editor = newEditor()
            val current = clock()
            val otherHeads = prefs.all.entries.mapNotNull { (key, value) ->
                val at = runCatching { JSONObject(value.toString()).getLong("at") }.getOrNull()
                at?.let { key to it }
            }.filter { (key, _) ->
                key.startsWith("${buildKey("channel")}:")
            }
            // Drop channel entries that could not be parsed.
            prefs.all.keys.filter { key ->
                key.startsWith("${buildKey("channel")}:") && otherHeads.none { it.first == key }
            }.forEach(editor::remove)
            // Entries stamped in the future or older than 30 minutes are removed.
            otherHeads.filter { (_, at) ->
                at > current || current - at > 30 * 60_000L
            }.forEach { (key, _) -> editor.remove(key) }

            // Once the limit of fresh channels is reached, evict the oldest ones.
            val completeOlderAtLimit = otherHeads.filter { (key, at) ->
                at <= current &&
                    current - at <= 30 * 60_000L &&
                    key != channelKey(channel)
            }
            // With 9 fresh other channels, 9 − 8 + 1 = 2 of the oldest are removed, so 8 remain
            // after this page is written.
            if (isHomeNamespace() && completeOlderAtLimit.size >= MAX_HEADS) {
                if (completeOlderAtLimit.none { (key, _) -> key == channelKey(channel) }) {
                    completeOlderAtLimit.sortedBy { (_, at) -> at }
                        .take(completeOlderAtLimit.size - MAX_HEADS + 1)
                        .forEach { (key, _) -> editor.remove(key) }
                }
            }
            // Written with apply, so the removals and the new page land in one asynchronous
            // commit.
            editor.putString(channelKey(channel), payload).apply()
        }
    }

    private fun readCachedItems(channel: String): List<Show> {
        if (!isHomeNamespace()) return emptyList()
        return runCatching {
            val obj = JSONObject(prefs.getString(channelKey(channel), "")!!)
            val fetchedAt = obj.getLong("at")
            val age = clock() - fetchedAt
            // An age of 1,800,001 ms, or any negative age, drops the entry and yields no shows.
            if (age !in 0..30 * 60_000L) {
                prefs.edit().remove(channelKey(channel)).commit()
                return emptyList()
            }
            val items = ApiHelpersKt.toJsonObjectList(obj.optJSONArray("items"))
            items.map { Show.Companion.fromJson(it, null) }
        }.getOrElse {
            // Unreadable or missing entries are deleted so that later reads skip them.
            prefs.edit().remove(channelKey(channel)).commit()
            emptyList()
        }
    }

    fun readHeadIds(channel: String): List<String> {
        // Returns the ids stored as a JSON array under the "heads" key, or an empty list for a
        // foreign namespace or a malformed value.
        synchronized(LOCK) {
            if (!isHomeNamespace()) return emptyList()
            return runCatching {
                val arr = JSONArray(prefs.getString(buildKey("heads", channel), "[]"))
                (0 until arr.length()).map { arr.getString(it) }
            }.getOrDefault(emptyList())
        }
    }

    /**
     * Compares the fingerprint recorded in the file with this instance's fingerprint.
     */
    private fun isHomeNamespace(): Boolean =
        prefs.getString("namespace", null) == namespace.fingerprint("home")

    private fun newEditor(): SharedPreferences.Editor {
        val editor = prefs.edit()
        if (!isHomeNamespace()) {
            editor.clear().putString("namespace", namespace.fingerprint("home"))
        }
        return editor
    }

    /**
     * Builds "<fingerprint>:kind" or "<fingerprint>:kind:value"; buildKey("channel") followed by
     * ":" is the prefix shared by every channel entry.
     */
    fun buildKey(kind: String, value: String = ""): String =
        "${namespace.fingerprint("home")}:$kind${if (value.isNotEmpty()) ":$value" else ""}"

    private fun channelKey(channel: String): String = buildKey("channel", channel)

    companion object {
        // Held in the companion object, so every instance shares it, even instances backed by
        // different files.
        private val LOCK = Any()

        /** Maximum number of fresh channel pages kept in the cache. */
        private const val MAX_HEADS = 8

        // International scopes use their own file, so their entries never mix with the default
        // ones.
        private fun fileNameFor(scope: ContentScope): String =
            if (scope.isInternational()) "home_preview_intl_v1" else "home_preview_v1"
    }
}
