/*
 * Reads the item at the index, then always reports a null content type.
 */
package app.tv.ui

class GridRowContentType(
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
