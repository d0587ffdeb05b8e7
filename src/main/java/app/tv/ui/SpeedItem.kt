/*
 * Shows the current playback speed on a button. Each click moves to the next speed in a fixed
 * list, stores it in speed and passes it to readPlayer's result through setPlaybackParameters.
 */
package app.tv.ui

import app.tv.ui.LayoutBridge.noteUserInteraction
import app.tv.ui.LayoutBridge.setPlayerOptions
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp
import androidx.media3.common.PlaybackParameters
import app.tv.ui.LayoutBridge.readFloat
import app.tv.ui.LayoutBridge.readPlayer
import app.tv.ui.LayoutBridge.setFloat

@Composable
internal fun SpeedItem(
    state: MutableState<*>,
    speed: MutableFloatState,
    interactionState: MutableIntState,
) {
    TvActionButton(
        "${readFloat(speed)}x",
        onClick = {
            noteUserInteraction(interactionState)
            val speeds = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
            val next = speeds[(speeds.indexOf(readFloat(speed)) + 1).mod(speeds.size)]
            setFloat(speed, next)
            readPlayer(state).setPlaybackParameters(PlaybackParameters(next))
        },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        onFocused = { noteUserInteraction(interactionState) },
    )
}
