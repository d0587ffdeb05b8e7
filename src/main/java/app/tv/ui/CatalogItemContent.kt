package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

class CatalogItemContent(
    val items: List<String>,
    val query: MutableState<String>,
    val holder: SoftwareKeyboardController?,
    val first: MutableState<String>,
    val second: MutableState<List<TvPosterCardModel>>,
    val third: MutableState<Boolean>,
    val fourth: MutableState<String?>,
    val index: MutableIntState,
    val nextAction: Function0<Unit>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val label = items[i]
        // Case is ignored: text "Drama" selects the pill labelled "drama".
        val selected = getText(first).equals(label, ignoreCase = true)
        // Rebuilt when the label or any captured state changes; otherwise the remembered action is reused.
        val action = remember(query, holder, first, second, third, fourth, index, label) {
            CatalogRowCommit(label, holder, query, first, second, third, fourth, index)
        }
        // nextAction becomes the next-focus callback of every pill in the list.
        TvFilterPill(
            label = label,
            selected = selected,
            onClick = action,
            onFocused = nextAction,
        )
    }
}
