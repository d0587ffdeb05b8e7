/*
 * Adapts an item-based content-type function to take an index, reading the list at call time.
 * Out-of-range indices throw.
 */
package app.tv.ui

class MappedOpacityType(
    private val typeOf: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    fun mappedOpacityType(index: Int): Any? {
        return this.typeOf(items.get(index))
    }

    override fun invoke(index: Int): Any? {
        return mappedOpacityType(index)
    }
}
