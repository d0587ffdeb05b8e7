/*
 * Renders a pill that flips a shared sort-direction flag on each click and shows the current
 * direction in its label.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

class SortButtonItem(
    private val sortDescending: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
) {
    @Composable
    fun renderSortButton(item: LazyItemScope) {
        // Passes selected as false in both directions, so only the text reflects sortDescending.
        TvFilterPill(
            label = if (sortDescending.value) "倒序 ↓" else "正序 ↑",
            selected = false,
            onClick = {
                sortDescending.value = !sortDescending.value
            },
            modifier =
                Modifier
                    .focusRequester(focusRequester)
                    .focusProperties { right = focusRequester },
        )
    }
}
