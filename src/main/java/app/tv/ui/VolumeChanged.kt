/*
 * Treats the float as a playback speed, storing it in sourceHolder and then applying it to the
 * current ExoPlayer.
 */
package app.tv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer

class VolumeChanged(
    private val sourceHolder: MutableFloatState,
    private val playerState: MutableState<*>,
) : (Float) -> Unit {

    override fun invoke(value: Float) {
        onVolumeChanged(value)
    }

    fun onVolumeChanged(volume: Float) {
        LayoutBridge.setFloat(sourceHolder, volume)
        // PlaybackParameters with one argument sets the speed and keeps normal pitch. For example,
        // 1.5 plays at one and a half times normal speed, and the value must be above zero.
        LayoutBridge.readPlayer(playerState).setPlaybackParameters(PlaybackParameters(volume))
    }
}
