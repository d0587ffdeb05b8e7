/*
 * Reads the item at the index, then always returns null.
 */
package app.tv.ui

class IndexedItemIgnorer(private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        items[i.toInt()]
        return null
    }
}
