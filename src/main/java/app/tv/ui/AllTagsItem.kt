/*
 * Draws the leading "all tags" pill, which works on the same selection, page and flag states as
 * the individual tag pills. It counts as selected when getSummary of the selection has zero
 * length, and clicking it runs ClearSearchAction.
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
import app.tv.ContentType

class AllTagsItem(
    private val selection: MutableState<String>,
    private val pageState: MutableIntState,
    private val flagState: MutableState<Boolean>,
    private val contentType: ContentType,
    private val suppressFocus: Boolean,
    private val focusRequester: FocusRequester?,
    private val onFocused: () -> Unit
) {
    @Composable
    fun renderAllTags(itemScope: LazyItemScope) {
        val selected = getSummary(selection).length == 0
        val onClick = remember(selection, pageState, flagState) { ClearSearchAction(selection, pageState, flagState) }
        // Focus is requested here only for MAINLAND content, when suppressFocus is false and a
        // requester was passed in.
        val modifier = if (contentType == ContentType.MAINLAND && !suppressFocus && focusRequester != null) {
            Modifier.focusRequester(focusRequester)
        } else {
            Modifier
        }
        TvFilterPill("全部标签", selected, onClick, modifier, onFocused)
    }
}
