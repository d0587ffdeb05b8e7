/*
 * Card-click callback identical to CardSelectAction, storing the chosen card through
 * setInstallResult.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ui.TvPosterCardModel

internal class CardSelectActionU(private val state: MutableState<Any?>) : (TvPosterCardModel) -> Unit {
    override fun invoke(card: TvPosterCardModel) {
        setInstallResult(state, card)
    }
}
