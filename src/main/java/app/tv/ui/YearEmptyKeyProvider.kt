/*
 * Returns null for each valid index; an index outside items throws.
 */
package app.tv.ui

internal class YearEmptyKeyProvider(
    private val items: List<Int>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
