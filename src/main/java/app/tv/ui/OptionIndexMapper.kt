/*
 * Maps an index to its option's key through keyFactory; an index outside options throws.
 */
package app.tv.ui

internal class OptionIndexMapper(
    private val keyFactory: (Int, TvResolvedQualityOption) -> Any,
    private val options: List<TvResolvedQualityOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFactory(index, options[index])
}
