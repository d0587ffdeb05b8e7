/*
 * Renders the 「全部」 pill. It is selected when getSummaryText returns an empty string, and a click
 * passes "" to setHintText, then 1 to setLimit and false to setFlagL.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Content for the 「全部」 pill. */
internal class AllGenreItem(
    private val summaryText: MutableState<String?>,
    private val limit: MutableIntState,
    private val flag: MutableState<Boolean>,
    private val onAction: () -> Unit,
) {
    @Composable
    fun LazyItemScope.content() {
        val isSelected = getSummaryText(summaryText).isEmpty()
        // The click writes the same empty string that the selection test checks, so after a click
        // this pill shows as selected.
        val handleAllClick = remember(summaryText, limit, flag) {
            {
                setHintText(summaryText, "")
                setLimit(limit, 1)
                setFlagL(flag, false)
            }
        }
        TvFilterPill(
            label = "全部",
            selected = isSelected,
            onClick = handleAllClick,
            onFocused = onAction,
        )
    }
}
