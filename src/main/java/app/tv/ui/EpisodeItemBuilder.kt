/*
 * Builds one clickable episode tile for a lazy row. Each tile looks up its episode by index and
 * compares its id with the shared selectedEpisodeId state to decide how focus is wired. It dims
 * unavailable episodes and wraps EpisodeBadgeContent in a TvFocusableSurface whose click runs
 * playEpisodeAction for that episode.
 */
package app.tv.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.tv.EpisodeItem

class EpisodeItemBuilder(
    private val items: List<EpisodeItem>,
    private val focusRequester: FocusRequester,
    private val firstFocusRequester: FocusRequester,
    private val selectedEpisodeId: MutableState<String?>,
    private val playEpisodeAction: (EpisodeItem) -> Unit,
) {
    @Composable
    fun itemContent(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Reading selectedEpisodeId.value here makes tiles recompose when the selection changes,
        // and a null id selects no tile.
        val selected = episode.id == selectedEpisodeId.value
        // The selected episode takes the main focus; otherwise the first item gets the fallback focus.
        val itemFocus = when {
            // If the selected episode is also at index 0, it gets only the main requester and
            // firstFocusRequester stays unattached.
            selected -> Modifier.focusRequester(focusRequester)
            index == 0 -> Modifier.focusRequester(firstFocusRequester)
            else -> Modifier
        }
        // selected is true only for the selected tile when it is available. Unavailable tiles get
        // 0.48 alpha plus lighter backgrounds and text.
        TvFocusableSurface(
            onClick = PlayEpisodeAction(episode, playEpisodeAction),
            modifier = Modifier.width(96.dp).height(62.dp).alpha(if (episode.isAvailable) 1.0f else 0.48f).then(itemFocus),
            selected = episode.isAvailable && selected,
            backgroundColor = if (episode.isAvailable) TvColors.cardBackground else TvColors.cardBackground.copy(alpha = 0.45f),
            focusedBackgroundColor = if (episode.isAvailable) TvColors.panelBackground else TvColors.cardBackground.copy(alpha = 0.6f),
            shape = RoundedCornerShape(12.dp),
            content = { isFocused ->
                val contentColor = if (episode.isAvailable) TvColors.textPrimary else TvColors.textPrimary.copy(alpha = 0.5f)
                CompositionLocalProvider(LocalContentColor provides contentColor) { EpisodeBadgeContent(episode).renderBadge(isFocused) }
            },
        )
    }
}
