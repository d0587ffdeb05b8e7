/*
 * Renders one playback line as a filter pill in a lazy list. The pill is selected when the line's
 * id equals query, and a click passes that id to onSelect.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.anime.PlaybackLine

internal class LineItemContent(
    private val lines: List<PlaybackLine>,
    private val query: String,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val line = lines[index]
        TvFilterPill(
            label = line.name,
            selected = line.id == query,
            onClick = { onSelect(line.id) },
        )
    }
}
