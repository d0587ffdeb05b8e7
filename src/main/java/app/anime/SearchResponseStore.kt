package app.anime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Saved drama search responses ("search_results_v3"), keyed by the scoped fingerprint of the query,
 * cursor and suggest flag, kept for [TTL_MS] and only for the base URL that answered them; at most
 * [MAX_ENTRIES] are kept, the oldest dropped first.
 */
internal class SearchResponseStore(
    private val prefs: SharedPreferences,
    private val fingerprint: DeviceFingerprint,
    private val baseUrl: () -> String = { "" },
) {
    fun cacheKey(query: String, after: String, suggest: Boolean): String =
        "search:" + fingerprint.fingerprint("$query\u0000$after\u0000${if (suggest) 1 else 0}")

    fun load(key: String): JSONObject? {
        val record = prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val age = System.currentTimeMillis() - record.optLong("at")
        val base = baseUrl()
        if (age !in 0..TTL_MS || (base.isNotEmpty() && record.optString("base") != base)) {
            prefs.edit().remove(key).apply()
            return null
        }
        return record.optJSONObject("body")
    }

    fun save(key: String, data: JSONObject, baseUrl: String) = synchronized(LOCK) {
        val editor = prefs.edit().putString(key, JSONObject().put("at", System.currentTimeMillis()).put("base", baseUrl).put("body", data).toString())
        val others = prefs.all.filterKeys { it.startsWith("search:") && it != key }
            .mapValues { runCatching { JSONObject(it.value as String).optLong("at") }.getOrDefault(0L) }
        others.entries.sortedBy { it.value }.take((others.size + 1 - MAX_ENTRIES).coerceAtLeast(0)).forEach { editor.remove(it.key) }
        editor.apply()
    }

    companion object {
        private const val TTL_MS = 10 * 60_000L
        private const val MAX_ENTRIES = 64
        private val LOCK = Any()

        fun clear(context: Context) {
            context.getSharedPreferences("search_results_v3", Context.MODE_PRIVATE).edit().clear().commit()
        }
    }
}
