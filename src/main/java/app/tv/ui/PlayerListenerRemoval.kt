/*
 * Removes both listeners from the player, PlayerEventListener through removeAnalyticsListener and
 * PlaybackListener through removeListener, when released.
 */
package app.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Detaches the player's listeners when its scope drops it. */
internal class PlayerListenerRemoval(
    private val player: ExoPlayer,
    private val listener: PlayerEventListener,
    private val playbackListener: PlaybackListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeAnalyticsListener(listener)
        player.removeListener(playbackListener)
    }
}
