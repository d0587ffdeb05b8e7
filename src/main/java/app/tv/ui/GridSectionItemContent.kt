/*
 * Renders one titled section of the grid: a header with an accent bar, the section title and a
 * hint, followed by a horizontal LazyRow of poster cards. Each section item pairs a title with a
 * card list. The cards go to GridRowBuilder with the section index as their row index, so card
 * positions and first-card focus follow the order of the sections.
 */
package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.ContentRepository

class GridSectionItemContent(
    private val items: List<*>,
    private val repo: ContentRepository,
    private val flag: Boolean,
    private val onLoadMore: (TvPosterCardModel) -> Unit,
    private val onSelect: () -> Unit,
    private val spacing: Dp,
    private val owner: TvPosterCardModel?,
    private val focusModifier: FocusRequester?
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a Pair of a String title and a List of cards; any other shape throws
        // ClassCastException on these casts.
        val pair = items[index] as Pair<*, *>
        val title = pair.first as String
        val rowItems = pair.second as List<*>
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Section header: accent bar and title on the left, navigation hint on the right
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 999.dp corner radius is more than half of the 4 by 22 dp bar, so both ends
                    // clip to full semicircles.
                    Box(
                        Modifier.width(4.dp).height(22.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(TvColors.accentBrush)
                    )
                    Text(title, color = TvColors.textPrimary, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                }
                // The hint text is fixed and does not depend on the section.
                Text("方向键浏览 · OK 进入选集", color = TvColors.textSecondary, fontSize = 16.sp)
            }
            // onLoadMore becomes each card's click callback in GridRowItemContent. The focus
            // requester is applied only in section 0 and only when owner is null.
            LazyRow(
                contentPadding = PaddingValues(10.dp, 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                content = GridRowBuilder(
                    rowItems,
                    repo,
                    flag,
                    index,
                    onLoadMore,
                    onSelect,
                    spacing,
                    owner,
                    focusModifier
                )
            )
        }
    }
}
