/*
 * Reads the item at the index, then always returns a null content type.
 */
package app.tv.ui

class GridItemContentType(
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
