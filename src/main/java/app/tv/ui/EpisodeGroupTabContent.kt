/*
 * Renders one episode-group pill per index: the label comes from the group, the highlight from
 * comparing the index with selectedIndex, and a click writes the index into selectedState.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import app.tv.EpisodeGroup

class EpisodeGroupTabContent(
    private val items: List<EpisodeGroup>,
    private val selectedIndex: Int,
    private val selectedState: MutableIntState,
    private val focusRequester: FocusRequester,
) {
    @Composable
    fun renderItem(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Uses the constructor value selectedIndex rather than reading selectedState.
        val isSelected = index == selectedIndex
        TvFilterPill(
            label = group.label,
            selected = isSelected,
            onClick = { selectedState.intValue = index },
            modifier =
                if (index == 0) {
                    Modifier
                        .focusRequester(focusRequester)
                        .focusProperties { left = focusRequester }
                } else {
                    Modifier
                },
        )
    }
}
