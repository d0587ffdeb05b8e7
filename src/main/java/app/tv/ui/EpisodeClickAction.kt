/*
 * Handles a click on one episode: unavailable episodes do nothing, and available ones pass the
 * episode list, start index, both state holders and a resume offset to dispatchLoad.
 */
package app.tv.ui

import androidx.compose.runtime.MutableState
import app.tv.ContentType
import app.tv.EpisodeItem

class EpisodeClickAction(
    private val item: EpisodeItem,
    private val contentId: String,
    private val startMs: Long,
    private val onLoad: (Any?) -> Unit,
    private val contentType: ContentType,
    private val series: TvPosterCardModel,
    private val episodes: List<EpisodeItem>,
    private val index: Int,
    private val firstState: MutableState<Boolean>,
    private val secondState: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        if (item.isAvailable) {
            // Resume position only applies to the episode it was recorded for.
            dispatchLoad(
                onLoad = onLoad,
                contentType = contentType,
                series = series,
                episodes = episodes,
                startIndex = index,
                firstLoggedInState = firstState,
                secondLoggedInState = secondState,
                episodeId = item.id,
                continueMs = if (item.id == contentId) startMs else 0L,
            )
        }
    }
}
