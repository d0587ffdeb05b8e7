/*
 * Unbinds a PlayerView from its player and clears the holder's reference when it still points at
 * that view.
 */
package app.tv.ui

import androidx.media3.ui.PlayerView

/**
 * [PlayerView] 从 Exo 播放器解绑定（释放视图）。
 */
internal class PlayerViewDetacher(
    private val holder: TvPlayerViewHolder,
) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        // The identity check keeps a different view that the holder now holds from being dropped.
        if (holder.playerView === view) {
            holder.playerView = null
        }
        // The player is detached in every case.
        view.player = null
    }
}
