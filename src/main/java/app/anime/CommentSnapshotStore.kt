package app.anime

/**
 * First-page comment responses by key, each stored with the generation read before its load; a put
 * from a load that started before the last clear is dropped.
 */
class CommentSnapshotStore {
    private val snapshots = LinkedHashMap<String, String>()
    private var generation = 0L

    @Synchronized
    fun generation(): Long = generation

    @Synchronized
    fun put(key: String, raw: String, loadGeneration: Long) {
        if (loadGeneration != generation) return
        snapshots.remove(key)
        snapshots[key] = raw
        while (snapshots.size > 64) snapshots.remove(snapshots.keys.first())
    }

    @Synchronized
    fun get(key: String): String? = snapshots[key]

    @Synchronized
    fun clear() {
        snapshots.clear()
        generation++
    }
}
