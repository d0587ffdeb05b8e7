/*
 * Renders one row of the episode grid inside a lazy list. Each episode in the row becomes a
 * focusable card with weight 1, and weighted spacers fill the remaining slots so card widths do
 * not depend on row length. Cards at the row's ends, and every card in the last row, get a
 * FocusRequester plus EdgeFocusProperties built from their edge flags. Unavailable episodes are
 * dimmed and never shown as selected. Every card's click is wrapped in an EpisodeClickAction that
 * carries the constructor's callback and shared state.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.tv.ContentType
import app.tv.EpisodeItem

internal class ItemsRowContent(
    private val rows: List<List<EpisodeItem>>,
    private val rowKeys: List<List<EpisodeItem>>,
    private val selectedId: String,
    private val clickArg: Long,
    private val onEpisodeClick: (Any?) -> Unit,
    private val contentType: ContentType,
    private val series: TvPosterCardModel,
    private val episodeList: List<EpisodeItem>,
    private val slotCount: Int,
    private val indexState: MutableState<Boolean>,
    private val limitState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be a valid position in rows, since it is read without a bounds check.
        val rowEpisodes = rows[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            rowEpisodes.forEachIndexed { episodeIndex, episode ->
                val isFirst = episodeIndex == 0
                val isLast = episodeIndex == rowEpisodes.lastIndex
                // The last-row test measures against rowKeys rather than rows, so the length of
                // rowKeys decides which row counts as last.
                val isLastRow = index == rowKeys.lastIndex
                // Only cards on the grid's edges get a focus requester
                val focusRequester = remember(episode.id, index, episodeIndex, isFirst, isLast, isLastRow) {
                    if (isFirst || isLast || isLastRow) FocusRequester() else null
                }
                val focusModifier = if (focusRequester != null) {
                    val edgeFocus = remember(isFirst, focusRequester, isLast, isLastRow) {
                        EpisodeFocusProperties(isFirst, focusRequester, isLast, isLastRow)
                    }
                    Modifier.focusRequester(focusRequester).focusProperties(edgeFocus::applyEpisodeFocus)
                } else {
                    Modifier
                }
                // An unavailable episode is never marked selected, even when its id equals
                // selectedId.
                val isSelected = episode.isAvailable && episode.id == selectedId
                // Unavailable cards are dimmed twice: once by these translucent colors and again
                // by the 0.48 alpha applied to the whole card below.
                val containerColor = if (episode.isAvailable) {
                    TvColors.surface
                } else {
                    TvColors.surface.copy(alpha = 0.45f)
                }
                val focusedContainerColor = if (episode.isAvailable) {
                    TvColors.surfaceFocused
                } else {
                    TvColors.surface.copy(alpha = 0.6f)
                }
                val contentColor = if (episode.isAvailable) {
                    TvColors.textPrimary
                } else {
                    TvColors.textPrimary.copy(alpha = 0.5f)
                }
                // Each recomposition builds a fresh EpisodeClickAction that holds the episode
                // together with all the shared state and callbacks.
                TvFocusableSurface(
                    onClick = EpisodeClickAction(
                        episode,
                        selectedId,
                        clickArg,
                        onEpisodeClick,
                        contentType,
                        series,
                        episodeList,
                        episodeList.indexOf(episode),
                        indexState,
                        limitState,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .alpha(if (episode.isAvailable) 1f else 0.48f)
                        .then(focusModifier),
                    shape = RoundedCornerShape(10.dp),
                    backgroundColor = containerColor,
                    focusedBackgroundColor = focusedContainerColor,
                    selected = isSelected,
                ) { focused ->
                    EpisodeBadgeContent(episode).renderBadge(focused)
                }
            }
            // Pads the row out to eight equal-width slots
            repeat(8 - rowEpisodes.size) {
                // A five-episode row adds three spacers, so each card takes an eighth of the width
                // minus spacing. A row of eight or more adds none, because repeat with a negative
                // count runs zero times.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
