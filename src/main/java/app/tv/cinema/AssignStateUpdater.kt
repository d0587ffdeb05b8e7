/*
 * Callback that stores a chosen TvPosterCardModel into the shared state through setInstallResult,
 * replacing any earlier value.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ui.TvPosterCardModel

internal class AssignStateUpdater(private val state: MutableState<Any?>) : (TvPosterCardModel) -> Unit {
    override fun invoke(p1: TvPosterCardModel) = assignState(p1)

    fun assignState(item: TvPosterCardModel) {
        setInstallResult(state, item)
    }
}
