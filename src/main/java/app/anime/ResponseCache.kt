package app.anime

/**
 * In-memory cache of response texts: an entry serves for ttlMs after it was loaded, and at most
 * maxEntries are kept, the least recently used going first. forceRefresh skips a fresh entry and
 * loads again.
 */
class ResponseCache(private val ttlMs: Long, private val maxEntries: Int) {
    private class Entry(val value: String, val at: Long)

    private val entries = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?) = size > maxEntries
    }

    /** The fresh text stored under key, or null. */
    fun peek(key: String): String? = synchronized(entries) {
        val entry = entries[key] ?: return null
        val age = System.currentTimeMillis() - entry.at
        if (age in 0..ttlMs) entry.value else null
    }

    suspend fun getOrLoad(key: String, forceRefresh: Boolean = false, load: suspend () -> String): String {
        if (!forceRefresh) peek(key)?.let { return it }
        val value = load()
        synchronized(entries) { entries[key] = Entry(value, System.currentTimeMillis()) }
        return value
    }

    fun invalidate(key: String) {
        synchronized(entries) { entries.remove(key) }
    }
}
