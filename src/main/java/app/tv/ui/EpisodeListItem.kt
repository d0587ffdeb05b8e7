/*
 * Renders a button labeled with the request's episode count. Clicking it runs the handler from
 * EpisodesTabClick, and interactions reported through onInteraction are recorded with
 * noteUserInteraction.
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
internal fun EpisodeListItem(
    request: TvPlaybackLaunchRequest,
    interactionState: MutableIntState,
    state: MutableState<VisibilityMode>,
) {
    TvActionButton(
        "选集 (${request.episodes.size})",
        onClick = {
            EpisodesTabClick(interactionState, state)()
        },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        onFocused = {
            noteUserInteraction(interactionState)
        },
    )
}
