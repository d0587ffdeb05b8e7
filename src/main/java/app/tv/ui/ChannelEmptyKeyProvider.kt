/*
 * Returns null for every valid index; an index past the end of items throws.
 */
package app.tv.ui

import app.anime.CategoryItem

internal class ChannelEmptyKeyProvider(
    private val items: List<CategoryItem>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
