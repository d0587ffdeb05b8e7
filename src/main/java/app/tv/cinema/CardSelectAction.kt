/*
 * Card-click callback that passes the chosen poster card to setInstallResult on the held state.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ui.TvPosterCardModel

internal class CardSelectAction(private val state: MutableState<Any?>) : (TvPosterCardModel) -> Unit {
    override fun invoke(card: TvPosterCardModel) {
        setInstallResult(state, card)
    }
}
