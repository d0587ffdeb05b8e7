package app.tv.cinema

import app.tv.R

/** Layout resources of the player screen. */
object PlayerLayout {
    /** A media3 PlayerView without its own controller (the screen draws its controls). */
    val PLAYER_VIEW: Int = R.layout.tv_player_view
}
