/*
 * Adapts a two-argument key factory into an index-only function by first reading the item at that
 * index.
 */
package app.tv.ui

// Builds the lazy list key for an index from the index and the item at it.
class IndexedItemKey(
    private val keyFactory: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    fun itemKey(index: Int): Any {
        // An index outside the list throws before the factory is called.
        return this.keyFactory(index, items.get(index))
    }

    override fun invoke(index: Int): Any {
        return itemKey(index)
    }
}
