/*
 * Maps an index to a key string by handing the index and the year at that index to itemContent.
 */
package app.tv.ui

internal class YearItemAdapter(
    private val itemContent: (Int, Int) -> String,
    private val items: List<Int>,
) : (Int) -> String {
    override fun invoke(index: Int): String {
        val item = items[index]
        return itemContent.invoke(index, item)
    }
}
