/*
 * Creates the PlayerView for a Context by inflating PlayerLayout.PLAYER_VIEW, setting fit scaling
 * and keep-screen-on, attaching the current ExoPlayer and storing the view in the holder.
 */
package app.tv.ui

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.tv.cinema.PlayerLayout

class PlayerViewFactory(
    private val holder: TvPlayerViewHolder,
    private val playerState: MutableState<*>,
) : (Context) -> PlayerView {

    override fun invoke(ctx: Context): PlayerView {
        val view = LayoutInflater.from(ctx).inflate(PlayerLayout.PLAYER_VIEW, null) as PlayerView
        // RESIZE_MODE_FIT keeps the video's aspect ratio inside the view.
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
        view.setKeepScreenOn(true)
        // The player is read only here, at creation, so a later change to playerState is not
        // applied by this factory.
        view.setPlayer(LayoutBridge.readPlayer(playerState))
        holder.playerView = view
        return view
    }
}
