package app.anime

/** One playback line (source) of an episode: its slug id and the name shown for it. */
data class PlaybackLine(val id: String, val name: String)
