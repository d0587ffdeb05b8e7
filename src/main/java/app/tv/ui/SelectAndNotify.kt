/*
 * Stores index in indexState through setPositionValue before calling onSelect with series, so the
 * position is already updated when onSelect runs.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState

internal class SelectAndNotify(private val index: Int, private val onSelect: (TvPosterCardModel) -> Unit, private val series: TvPosterCardModel, private val indexState: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        setPositionValue(indexState, index)
        onSelect(series)
    }
}
