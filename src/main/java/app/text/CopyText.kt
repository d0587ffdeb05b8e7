package app.text

/**
 * UI text looked up by hashed key ("copy_" + hex). The table of texts is not part of this source,
 * so a lookup answers with its key, which callers show or log as the message.
 */
object CopyText {
    private val table: Map<String, String> = emptyMap()

    @JvmStatic
    fun get(key: String): String = table[key] ?: key
}
