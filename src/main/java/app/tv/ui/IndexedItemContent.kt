/*
 * Turns a list index into a key through the given factory; an index outside the tag list throws.
 */
package app.tv.ui

import app.anime.BrowseTag

class IndexedItemContent(
    private val keyFactory: (Int, BrowseTag) -> Any,
    private val tags: List<BrowseTag>
) {
    fun itemContent(index: Int): Any {
        return keyFactory(index, tags[index])
    }
}
