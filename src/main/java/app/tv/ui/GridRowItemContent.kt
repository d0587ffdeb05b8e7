/*
 * Draws one poster card of a horizontal grid row, looking the card up by index and wiring its
 * click, selection and focus handling.
 */
package app.tv.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import app.repo.ContentRepository

class GridRowItemContent(
    private val items: List<*>,
    private val repo: ContentRepository,
    private val flag: Boolean,
    private val rowIndex: Int,
    private val onOwnerCall: (TvPosterCardModel) -> Unit,
    private val onSelect: () -> Unit,
    private val spacing: Dp,
    private val owner: TvPosterCardModel?,
    private val focusModifier: FocusRequester?
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a TvPosterCardModel, otherwise this cast throws.
        val item = items[index] as TvPosterCardModel
        // Remembered per callback and card, so recomposition reuses the same click action until
        // either of them changes.
        val onClick = remember(onOwnerCall, item) { OwnerCallAction(onOwnerCall, item) }
        // Position numbers cards across rows as rowIndex * 7 + index, so row 2, card 3 gives 17;
        // the card width is taken from spacing.
        TvPosterCard(
            item = item,
            config = repo.config,
            withCaption = flag,
            position = rowIndex * 7 + index,
            onClick = onClick,
            onIndexChanged = onSelect,
            // Without an owner card, the first card of the first row takes the focus requester
            modifier = Modifier.width(spacing).then(
                if (owner == null && rowIndex == 0 && index == 0 && focusModifier != null) Modifier.focusRequester(focusModifier)
                else Modifier
            )
        )
    }
}
