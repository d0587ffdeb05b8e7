/*
 * Adapts a formatter to take only an index, looking up that item first.
 */
package app.tv.ui

class IndexedItemMapper(private val formatter: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        return formatter(i, items[i.toInt()])
    }
}
