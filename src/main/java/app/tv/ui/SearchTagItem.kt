/*
 * Draws one search-tag filter pill as a lazy list item. The pill is marked selected when
 * getCaptionText of the shared selection state equals this item's value. Clicking it runs a
 * ClearSearchTagAction over the same selection, page and flag states that the other tag pills
 * write to.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class SearchTagItem(
    private val label: String,
    private val value: String,
    private val selection: MutableState<String>,
    private val pageState: MutableIntState,
    private val flagState: MutableState<Boolean>,
    private val index: Int,
    private val focusRequester: FocusRequester?,
    private val onFocused: () -> Unit
) {
    @Composable
    fun renderSearchTag(itemScope: LazyItemScope) {
        val selected = getCaptionText(selection) == value
        // This is remembered on its four inputs, so recomposition reuses one action object until
        // one of them changes.
        val onClick = remember(selection, value, pageState, flagState) {
            ClearSearchTagAction(value, selection, pageState, flagState)
        }
        // Only the first pill takes the initial focus
        val modifier = if (index == 0 && focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier
        TvFilterPill(label, selected, onClick, modifier, onFocused)
    }
}
