/*
 * Click handler that toggles playback on the player read from playerState. It records a user
 * interaction first. It sets activeState to true when pausing and to false when resuming playback.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class PlayPauseClick(
    private val selectedIndex: MutableIntState,
    private val playerState: MutableState<*>,
    private val activeState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        LayoutBridge.noteUserInteraction(selectedIndex)
        val player = LayoutBridge.readPlayer(playerState)
        // The branch depends only on isPlaying. A paused or buffering player takes the resume
        // path.
        if (player.isPlaying) {
            LayoutBridge.setActive(activeState, true)
            player.pause()
        } else {
            LayoutBridge.setActive(activeState, false)
            // Playback state 4 means ended: rewind before playing again
            if (player.playbackState == 4) {
                player.seekTo(0)
            }
            player.play()
        }
    }
}
