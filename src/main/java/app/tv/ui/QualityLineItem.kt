/*
 * Shows a button labeled with the current title or playback line. Clicking it records the
 * interaction and sets the visibility mode in settings to QUALITY_LINE_SETTINGS.
 */
package app.tv.ui

import app.tv.ui.LayoutBridge.noteUserInteraction
import app.tv.ui.LayoutBridge.setPlayerOptions
import app.anime.PlaybackLine
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

@Composable
internal fun QualityLineItem(
    lines: List<PlaybackLine>,
    picker: MutableState<TvResolvedQualities?>,
    playerOptions: MutableState<*>,
    interactionState: MutableIntState,
    settings: MutableState<*>,
) {
    // A line selector needs at least two lines. With zero or one line, the generic settings label
    // is used unless a title exists.
    val hasSelector = lines.size >= 2
    // Prefer the current title, then the selected line's label, then a generic label
    val currentLineName = when {
        LayoutBridge.getPlaybackResult(picker)?.title().orEmpty().isNotBlank() -> LayoutBridge.getPlaybackResult(picker)!!.title()
        // If no line's id matches the status message, the generic line label is shown.
        hasSelector -> lines.firstOrNull { it.id == LayoutBridge.getStatusMessage(playerOptions) }?.name ?: "线路"
        else -> "播放设置"
    }

    TvActionButton(
        currentLineName,
        onClick = {
            noteUserInteraction(interactionState)
            setPlayerOptions(settings, VisibilityMode.QUALITY_LINE_SETTINGS)
        },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        onFocused = { noteUserInteraction(interactionState) },
    )
}
