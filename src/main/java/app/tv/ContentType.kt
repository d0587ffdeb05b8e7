package app.tv

/** The three content channels; key names the channel in requests, caches and stored settings. */
enum class ContentType(val key: String, private val title: String) {
    ANIME("anime", "动漫"),
    MAINLAND("mainland", "国产剧"),
    INTERNATIONAL("international", "海外剧");

    fun label(): String = title
}
