/*
 * Shows a fixed-label button. Clicking it records the user interaction and sets the visibility
 * mode held in settings to COMMENTS_DRAWER. Other interactions reported by the button are recorded
 * the same way.
 */
package app.tv.ui

import app.tv.ui.LayoutBridge.noteUserInteraction
import app.tv.ui.LayoutBridge.setPlayerOptions
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

@Composable
internal fun CommentsItem(
    interactionState: MutableIntState,
    settings: MutableState<*>,
) {
    TvActionButton(
        "评论/影评",
        onClick = {
            noteUserInteraction(interactionState)
            setPlayerOptions(settings, VisibilityMode.COMMENTS_DRAWER)
        },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        onFocused = { noteUserInteraction(interactionState) },
    )
}
