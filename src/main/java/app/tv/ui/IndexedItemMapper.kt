/*
 * Adapts an index to itemContent by looking up that group; an out-of-range index throws.
 */
package app.tv.ui

import app.tv.EpisodeGroup

class IndexedItemMapper(
    private val itemContent: (Int, EpisodeGroup) -> Any?,
    private val items: List<EpisodeGroup>,
) {
    fun mapItem(index: Int): Any? = itemContent(index, items[index])
}
