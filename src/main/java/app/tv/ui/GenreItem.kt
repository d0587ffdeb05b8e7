/*
 * Renders one genre pill per index. The pill is selected when getSummaryText equals that genre,
 * and a click writes the genre through setHintText, then passes 1 to setLimit and false to
 * setFlagL.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Content for each genre pill. */
internal class GenreItem(
    private val genres: List<String>,
    private val summaryText: MutableState<String?>,
    private val limit: MutableIntState,
    private val flag: MutableState<Boolean>,
    private val onAction: () -> Unit,
) {
    @Composable
    fun LazyItemScope.content(index: Int) {
        // index must lie inside genres, or the lookup throws.
        val g = genres[index]
        val isSelected = getSummaryText(summaryText) == g
        // Keying on the genre string means a slot that now shows a different genre gets a fresh
        // lambda.
        val handleGenreClick = remember(summaryText, g, limit, flag) {
            {
                setHintText(summaryText, g)
                setLimit(limit, 1)
                setFlagL(flag, false)
            }
        }
        TvFilterPill(
            label = g,
            selected = isSelected,
            onClick = handleGenreClick,
            onFocused = onAction,
        )
    }
}
