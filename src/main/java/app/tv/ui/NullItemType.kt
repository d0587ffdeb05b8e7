/*
 * Supplies a content type of null for every index of the list.
 */
package app.tv.ui

// Content type for an indexed item: reads the item, always yields null.
class NullItemType(
    private val items: List<Any?>
) : (Int) -> Any? {
    fun itemType(index: Int): Nothing? {
        // The lookup is still made, so an out-of-range index throws.
        items.get(index)
        return null
    }

    override fun invoke(index: Int): Any? {
        return itemType(index)
    }
}
