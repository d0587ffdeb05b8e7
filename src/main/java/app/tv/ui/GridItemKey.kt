/*
 * Maps an index to a key by passing keyOf the index and its item.
 */
package app.tv.ui

class GridItemKey(
    private val keyOf: (Int, Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return keyOf(index, items[index])
    }
}
