/*
 * A zero-argument click handler that calls onSelect with the card captured when it was built.
 */
package app.tv.ui

class GridItemSelectAction(
    private val onSelect: (TvPosterCardModel) -> Unit,
    private val item: TvPosterCardModel
) : Function0<Unit> {
    override fun invoke() {
        onSelect.invoke(item)
    }
}
