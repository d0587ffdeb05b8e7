package app.tv.ui

import androidx.media3.ui.PlayerView

/** The PlayerView currently hosting the video surface, set by the factory/attacher, cleared by the detacher. */
class TvPlayerViewHolder {
    var playerView: PlayerView? = null
}
