/*
 * Adapts an item-based content-type function to take an index. Indices outside the list throw.
 */
package app.tv.ui

class MappedAreaType(
    private val typeOf: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    fun mappedAreaType(index: Int): Any? {
        return this.typeOf(items.get(index))
    }

    override fun invoke(index: Int): Any? {
        return mappedAreaType(index)
    }
}
