/*
 * Click callback that, when invoked, calls commitForm with the holder, the five captured states,
 * the index state and name; the state objects themselves are held, so commitForm sees their
 * current values.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

class CatalogRowCommit(
    val name: String,
    val holder: SoftwareKeyboardController?,
    val first: MutableState<String>,
    val second: MutableState<String>,
    val third: MutableState<List<TvPosterCardModel>>,
    val fourth: MutableState<Boolean>,
    val fifth: MutableState<String?>,
    val index: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        commitForm(holder, first, second, third, fourth, fifth, index, name)
    }
}
