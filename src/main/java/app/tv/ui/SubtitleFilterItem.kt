/*
 * Renders a single subtitle pill whose label text is kept separate from the value it stores, and
 * highlights it when captionState equals that value. Its click runs a SubtitleClearAction
 * remembered against the caption state, value, counter and flag, so the same handler survives
 * recomposition until one of those changes.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.functions.Function3

internal class SubtitleFilterItem(
    private val text: String,
    private val value: String,
    private val captionState: MutableState<String>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
    private val onFocused: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, composer: Composer?, changed: Int) {
        val selected = captionState.value == value
        val onClear = remember(captionState, value, counter, flag) {
            SubtitleClearAction(value, captionState, counter, flag)
        }
        TvFilterPill(text, selected, onClear, onFocused = onFocused)
    }
}
