/*
 * Removes both listeners from the player, PlayerEventListener through f and PlaybackListener
 * through Y, when released.
 */
package app.tv.ui

import androidx.media3.exoplayer.ExoPlayer
import androidx.compose.runtime.DisposableEffectResult

/** Detaches the player's listeners when its scope drops it. */
class PlayerListenerRemoval(
    private val player: ExoPlayer,
    private val listener: PlayerEventListener,
    private val playbackListener: PlaybackListener
) : DisposableEffectResult {
    override fun a() {
        player.f(listener)
        player.Y(playbackListener)
    }
}
