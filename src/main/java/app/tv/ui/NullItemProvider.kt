/*
 * Returns null for every valid index of the tag list, and an invalid index throws.
 */
package app.tv.ui

import app.anime.BrowseTag

class NullItemProvider(private val tags: List<BrowseTag>) {
    // Looks the item up (bounds check) but reports no content type
    fun itemAt(index: Int): Any? {
        tags[index]
        return null
    }
}
