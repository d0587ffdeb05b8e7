/*
 * Renders one entry of a lazy comment list: the clickable comment card and, when it is open, a
 * panel of its replies. Expansion, loading and reply data all live in the sets and map passed in,
 * which this class only reads and never changes. Clicks reach onRowClick through a remembered
 * RowClickAction. The card text and the panel below are driven by the same expandable and expanded
 * values, so they stay consistent.
 */
package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.CommentRow
import app.tv.ui.TvLoadingSpinner
import app.tv.ui.TvFocusableSurface
import app.tv.ui.CommentItemContent
import app.tv.ui.RowClickAction

internal class CommentListItem(
    private val rows: List<CommentRow>,
    private val expandedIds: Set<String>,
    private val replyMap: Map<String, List<CommentRow>>,
    private val loadingIds: Set<String>,
    private val onRowClick: (String) -> Unit,
) {
    @Composable
    fun renderItem(
        scope: LazyItemScope,
        index: Int,
    ) {
        // rows[index] throws for an index outside rows, so the list that supplies index must be
        // sized to rows.
        val row = rows[index]
        // Both a positive replyCount and a non-blank id are required, since replies are looked up
        // by id in expandedIds, replyMap and loadingIds. For example, replyCount 4 with a blank id
        // stays non-expandable.
        val expandable = row.replyCount > 0 && row.id.isNotBlank()
        // Gating on expandable means a row with replyCount 0 shows no panel even if its id is
        // still in expandedIds.
        val expanded = expandable && row.id in expandedIds
        // A missing map entry yields an empty list, which later selects the placeholder text
        // instead of failing.
        val replies = replyMap[row.id].orEmpty()

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // remember is keyed on expandable, onRowClick and row, so a new action object is built
            // only when one of them changes. Otherwise the same instance is reused across
            // recompositions.
            val onClick = remember(expandable, onRowClick, row) { RowClickAction(expandable, onRowClick, row) }
            TvFocusableSurface(
                onClick = onClick,
                shape = RoundedCornerShape(12.dp),
                scale = 1.02f,
            ) { focused ->
                CommentItemContent(row = row, expandable = expandable, expanded = expanded).render(this, focused)
            }

            if (expanded) {
                // The panel is indented 16dp from the start. clip comes before background so the
                // fill follows the 10dp rounded shape, and the border uses the same shape.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(TvColors.panelBackground.copy(alpha = 0.85f))
                            .border(1.dp, TvColors.panelBorder, RoundedCornerShape(10.dp))
                            .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Loading takes precedence: while the id is in loadingIds, the spinner shows
                    // even if replyMap already holds replies for that id.
                    if (row.id in loadingIds) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            TvLoadingSpinner(compact = true)
                            Text(
                                text = "\u6b63\u5728\u52a0\u8f7d\u56de\u590d...",
                                fontSize = 16.sp,
                                color = TvColors.hintText,
                            )
                        }
                    } else if (replies.isEmpty()) {
                        // This placeholder is shown when the id is not loading and no replies are
                        // mapped for it, for example when replyMap has no entry.
                        Text(
                            text = "\u6682\u65e0\u53ef\u5c55\u793a\u7684\u56de\u590d",
                            fontSize = 16.sp,
                            color = DanmakuTheme.colorSand.asColor(),
                        )
                    } else {
                        // Each reply repeats the card layout of author and time with the content
                        // below, at a slightly smaller size, and has no click handler of its own.
                        replies.forEach { reply ->
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                ) {
                                    Text(
                                        text = reply.author,
                                        fontSize = 16.sp,
                                        color = DanmakuTheme.colorWarm.asColor(),
                                        fontWeight = FontWeight.SemiBold,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                    )
                                    Text(
                                        text = reply.timeLabel,
                                        fontSize = 16.sp,
                                        color = DanmakuTheme.colorSand.asColor(),
                                    )
                                }
                                Text(
                                    text = reply.content,
                                    fontSize = 16.sp,
                                    color = DanmakuTheme.colorBright.asColor(),
                                    lineHeight = 23.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
