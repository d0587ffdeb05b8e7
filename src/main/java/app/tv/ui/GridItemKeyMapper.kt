/*
 * Adapts a formatter to take only an index, looking up that item first.
 */
package app.tv.ui

class GridItemKeyMapper(private val formatter: (Int, TvPosterCardModel) -> Any, private val items: List<*>) : (Int) -> Any {
    override operator fun invoke(i: Int): Any {
        return formatter(i, items[i.toInt()] as TvPosterCardModel)
    }
}
