/*
 * Maps an index to a key string by looking up the CategoryItem at that index and passing it with
 * the index to itemContent.
 */
package app.tv.ui

import app.anime.CategoryItem

internal class ChannelItemAdapter(
    private val itemContent: (Int, CategoryItem) -> String,
    private val items: List<CategoryItem>,
) : (Int) -> String {
    override fun invoke(index: Int): String {
        val item = items[index]
        return itemContent.invoke(index, item)
    }
}
