/*
 * Callback that puts the selected TvPosterCardModel into the shared state via setInstallResult,
 * replacing whatever it held.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ui.TvPosterCardModel

internal class StateAssignHandlerAlt(private val state: MutableState<Any?>) : (TvPosterCardModel) -> Unit {
    override fun invoke(p1: TvPosterCardModel) = assignState(p1)

    fun assignState(item: TvPosterCardModel) {
        setInstallResult(state, item)
    }
}
