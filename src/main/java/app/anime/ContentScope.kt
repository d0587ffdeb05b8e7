package app.anime

import android.net.Uri

/** The edition, market and locales content is served for (the fields of a ContentPreference). */
data class ContentScope(
    val edition: String = "mainland",
    val market: String = "",
    val locale: String = "",
    val contentLocale: String = "",
) {
    fun isInternational(): Boolean = edition == "international"

    /** Key of the scope in cache names and fingerprints. */
    fun cacheKey(): String = listOf(edition, market, locale, contentLocale).joinToString("|")

    /** Adds the scope to an API path as query parameters; blank values are left out. */
    fun appendScope(path: String): String {
        val builder = Uri.parse(path).buildUpon()
        listOf("edition" to edition, "market" to market, "locale" to locale, "content_locale" to contentLocale)
            .filter { it.second.isNotBlank() }
            .forEach { builder.appendQueryParameter(it.first, it.second) }
        return builder.build().toString()
    }

    companion object {
        @JvmStatic
        val default = ContentScope()

        @JvmStatic
        val supportedLocales: List<String> = listOf("zh-Hant", "en")
    }
}
