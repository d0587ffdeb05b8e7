/*
 * Renders the play/pause button inside a lazy row item. The label follows playingState. The button
 * is attached to the given FocusRequester so other code can move focus onto it. Clicks go to a
 * remembered PlayPauseClick, and user interaction is reported through a remembered
 * NoteInteractionRef. Both are built from the same selectedIndex.
 */
package app.tv.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

class PlayPauseItem(
    private val focusRequester: FocusRequester,
    private val playerState: MutableState<*>,
    private val activeState: MutableState<Boolean>,
    private val playingState: MutableState<Boolean>,
    private val selectedIndex: MutableIntState,
) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        // Shows 暂停 (pause) when LayoutBridge.hasError(playingState) is true, otherwise 播放 (play).
        val label = if (LayoutBridge.hasError(playingState)) "暂停" else "播放"
        val contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)
        val buttonModifier = Modifier.focusRequester(focusRequester)
        // Keyed on activeState and playerState, the handler is rebuilt only when one of those
        // state objects is replaced. Otherwise clicks reuse the same instance.
        val onClick = remember(activeState, playerState) {
            PlayPauseClick(selectedIndex, playerState, activeState)
        }
        // With no keys, this instance lives as long as the item stays in composition and keeps the
        // first selectedIndex it was given.
        val userInteractionRef = remember {
            NoteInteractionRef(selectedIndex)
        }
        TvActionButton(
            text = label,
            onClick = onClick,
            modifier = buttonModifier,
            contentPadding = contentPadding,
            onFocused = userInteractionRef,
        )
    }
}
