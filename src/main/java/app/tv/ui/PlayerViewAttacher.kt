/*
 * Binds a PlayerView to the current ExoPlayer held in state and records the view in the holder.
 */
package app.tv.ui

import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * 将 [PlayerView] 绑定到当前 Exo 播放器。
 */
internal class PlayerViewAttacher(
    private val holder: TvPlayerViewHolder,
    private val playerState: MutableState<ExoPlayer?>,
) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        holder.playerView = view
        // Comparing by identity skips reassigning when the view already shows this player; a null
        // player in state is assigned too.
        if (view.player !== LayoutBridge.readPlayer(playerState)) {
            view.player = LayoutBridge.readPlayer(playerState)
        }
    }
}
