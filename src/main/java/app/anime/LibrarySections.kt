package app.anime

import app.session.ClientRuntimeConfig
import org.json.JSONObject

/*
 * Helpers of AnimeRepository's personal library: section names, the stored preview of a page, and
 * the cache version of its preference files.
 */

/** A personal favourites section "favorite:<category id>" maps to that id (> 0); other sections to null. */
fun personalCategoryId(section: String): Int? =
    section.removePrefix("favorite:").takeIf { it != section }?.toIntOrNull()?.takeIf { it > 0 }

/** The preview kept for a library page: its first 12 items and has_more. */
fun animePersonalPreview(page: JSONObject): JSONObject {
    val items = ApiHelpersKt.toJsonObjectList(page.optJSONArray("items"))
    return JSONObject()
        .put("items", org.json.JSONArray(items.take(12)))
        .put("has_more", page.optBoolean("has_more") || items.size > 12)
}

/**
 * A favorites_updated item may carry its title as a nested "title" object beside the update
 * fields; it is flattened in place into one card object, so the page reads like the other sections.
 */
fun normalizeFavoritesUpdated(page: JSONObject) {
    val items = page.optJSONArray("items") ?: return
    for (i in 0 until items.length()) {
        val item = items.optJSONObject(i) ?: continue
        val title = item.optJSONObject("title") ?: continue
        val flat = JSONObject(title.toString())
        item.keys().forEach { key -> if (key != "title" && !flat.has(key)) flat.put(key, item.get(key)) }
        items.put(i, flat)
    }
}

/** Version part of cache file names, so an app update starts with fresh caches. */
fun cacheVersionKey(): String = "v" + ClientRuntimeConfig.reader.getConfig().versionCode
