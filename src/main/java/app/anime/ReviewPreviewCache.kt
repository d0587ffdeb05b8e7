package app.anime

import org.json.JSONObject

/**
 * First-page review responses, read from the preference store of the bundle and loaded from the
 * network on a miss. clear() makes loads that are still running store nothing; the preference
 * file itself is wiped through ConfigBundle.clear.
 */
class ReviewPreviewCache(private val store: ConfigBundle) {
    @Volatile
    private var generation = 0L

    suspend fun getOrLoad(key: String, load: suspend () -> JSONObject): JSONObject {
        val stored = store.lookup(key)
        if (stored != null) {
            runCatching { JSONObject(stored) }.getOrNull()?.let { return it }
        }
        val started = generation
        val loaded = load()
        store.storeIfCurrent(key, loaded, stored) { started == generation }
        return loaded
    }

    fun clear() {
        generation++
    }
}
