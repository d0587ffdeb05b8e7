/*
 * Returns null for every valid index of items; an out-of-range index throws from the list read.
 */
package app.tv.ui

internal class CatalogEmptyKeyProvider(
    private val items: List<String>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
