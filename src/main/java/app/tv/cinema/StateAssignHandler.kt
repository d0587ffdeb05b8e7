/*
 * Callback that writes the given TvPosterCardModel into the shared state via setInstallResult,
 * overwriting the previous value.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ui.TvPosterCardModel

internal class StateAssignHandler(private val state: MutableState<Any?>) : (TvPosterCardModel) -> Unit {
    override fun invoke(p1: TvPosterCardModel) = assignState(p1)

    fun assignState(item: TvPosterCardModel) {
        setInstallResult(state, item)
    }
}
