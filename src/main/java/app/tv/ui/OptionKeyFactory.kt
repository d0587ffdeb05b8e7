/*
 * Keys a quality option by its key, label and index, joined by underscores.
 */
package app.tv.ui

internal object OptionKeyFactory : (Int, TvResolvedQualityOption) -> Any {
    override fun invoke(
        index: Int,
        item: TvResolvedQualityOption,
    ): Any = "${item.key}_${item.label}_$index"
}
