package app.tv.ui

import app.tv.ContentType
import app.tv.EpisodeItem

/** What the player is asked to play: a title's episode list, the episode to start with and where. */
data class TvPlaybackLaunchRequest(
    val mode: ContentType,
    val dramaId: String,
    val title: String,
    val episodes: List<EpisodeItem>,
    val startIndex: Int,
    val episodeId: String,
    val startPositionMs: Long,
)
