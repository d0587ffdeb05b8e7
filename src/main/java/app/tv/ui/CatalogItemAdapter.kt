/*
 * Maps a list index to a string by looking up the item and passing both index and item to
 * itemContent.
 */
package app.tv.ui

internal class CatalogItemAdapter(
    private val itemContent: (Int, String) -> String,
    private val items: List<String>,
) : (Int) -> String {
    override fun invoke(index: Int): String {
        val item = items[index]
        return itemContent.invoke(index, item)
    }
}
