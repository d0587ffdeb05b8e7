/*
 * Returns no content type for any option, while the list lookup still rejects a bad index.
 */
package app.tv.ui

internal class OptionNullMapper(
    private val options: List<TvResolvedQualityOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the lookup still checks the index.
        options[index]
        return null
    }
}
