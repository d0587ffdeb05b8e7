/*
 * Turns an item-based key function into an index-based one by reading the item at that index.
 */
package app.tv.ui

class MappedFontKey(
    private val keyOf: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    fun mappedFontKey(index: Int): Any {
        return this.keyOf(items.get(index))
    }

    override fun invoke(index: Int): Any {
        return mappedFontKey(index)
    }
}
