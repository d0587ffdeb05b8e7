/*
 * Renders one playback speed as a pill labelled like "1.5x". It is selected only when the speed
 * exactly equals selected, and a click reports the speed to onSelect.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class SpeedItemContent(
    private val speeds: List<Float>,
    private val selected: Float,
    private val onSelect: (Float) -> Unit,
    private val focusRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val speed = speeds[index]
        // Only the item at index 1 gets focusRequester, so a focus request lands on the second
        // speed; with fewer than two speeds no item is attached.
        TvFilterPill(
            label = "${speed}x",
            selected = selected == speed,
            onClick = { onSelect(speed) },
            modifier = if (index == 1) Modifier.focusRequester(focusRequester) else Modifier,
        )
    }
}
