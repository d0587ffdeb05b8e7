package app.tv.ui

import androidx.compose.runtime.MutableState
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

/**
 * Builds the launch request for an episode chosen in the detail overlay and hands it to onLoad
 * (the cinema root stores it, which opens the player). The two overlay states are the caller's own
 * and are not read here.
 */
fun dispatchLoad(
    onLoad: (Any?) -> Unit,
    contentType: ContentType,
    series: TvPosterCardModel,
    episodes: List<EpisodeItem>,
    startIndex: Int,
    firstLoggedInState: MutableState<Boolean>,
    secondLoggedInState: MutableState<Boolean>,
    episodeId: String,
    continueMs: Long,
) {
    onLoad(
        TvPlaybackLaunchRequest(
            mode = contentType,
            dramaId = series.contentId,
            title = series.title,
            episodes = episodes,
            startIndex = startIndex,
            episodeId = episodeId,
            startPositionMs = continueMs.coerceAtLeast(0L),
        )
    )
}
