package app.anime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * A preference-backed store of JSON texts for the anime caches (the personal library previews, also
 * called OfflineBrowseStore, and the review previews). Keys are namespaced by the cache version and
 * the scoped fingerprint, so another scope, account identity or app version never reads them. A
 * store only lands while the stored value is still the one the caller read (expectedToken) and its
 * check still holds; with trimming on, the oldest entries beyond maxEntries are dropped.
 */
class ConfigBundle(
    private val prefs: SharedPreferences,
    private val fingerprint: DeviceFingerprint,
    private val version: String,
    private val maxEntries: Int,
    private val enableTrimming: Boolean,
) {
    private fun slot(key: String) = "$version:" + fingerprint.fingerprint(key)

    fun lookup(key: String): String? = prefs.getString(slot(key), null)

    fun remove(keys: List<String>) {
        synchronized(LOCK) {
            val editor = prefs.edit()
            keys.forEach { editor.remove(slot(it)).remove(slot(it) + STAMP) }
            editor.commit()
        }
    }

    fun storeIfCurrent(key: String, value: JSONObject, expectedToken: String?, isCurrent: () -> Boolean): Boolean =
        synchronized(LOCK) {
            if (lookup(key) != expectedToken || !isCurrent()) return false
            val editor = prefs.edit()
                .putString(slot(key), value.toString())
                .putLong(slot(key) + STAMP, System.currentTimeMillis())
            if (enableTrimming) {
                val stamps = prefs.all.filterKeys { it.startsWith("$version:") && it.endsWith(STAMP) && it != slot(key) + STAMP }
                    .mapValues { (it.value as? Long) ?: 0L }
                stamps.entries.sortedBy { it.value }.take((stamps.size + 1 - maxEntries).coerceAtLeast(0))
                    .forEach { editor.remove(it.key).remove(it.key.removeSuffix(STAMP)) }
            }
            editor.commit()
        }

    companion object {
        private const val STAMP = "#at"
        private val LOCK = Any()

        /** The personal library preview store of the scope. */
        fun create(context: Context, scope: ContentScope): ConfigBundle = ConfigBundle(
            context.getSharedPreferences("personal_preview_v1", Context.MODE_PRIVATE),
            DeviceFingerprint.FACTORY.create(context, scope),
            cacheVersionKey(),
            64,
            true,
        )

        /** Drops entries written by another app version (at process start). */
        fun initialize(prefs: SharedPreferences) {
            val version = cacheVersionKey()
            synchronized(LOCK) {
                val editor = prefs.edit()
                prefs.all.keys.filterNot { it.startsWith("$version:") }.forEach { editor.remove(it) }
                editor.commit()
            }
        }

        fun clear(prefs: SharedPreferences) {
            synchronized(LOCK) { prefs.edit().clear().commit() }
        }
    }
}
