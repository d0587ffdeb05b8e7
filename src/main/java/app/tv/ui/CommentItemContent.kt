/*
 * Draws the body of one comment card: author and time label side by side, the content beneath, and
 * an optional likes line. All the data comes from the constructor, so the card shows whatever row
 * and expansion flags the caller passes.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.CommentRow

/**
 * When expandable is false, expanded has no effect, because the suffix check tests expandable
 * first.
 */
internal class CommentItemContent(
    private val row: CommentRow,
    private val expandable: Boolean,
    private val expanded: Boolean,
) {
    @Composable
    fun render(scope: BoxScope, focused: Boolean) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The author is capped to one ellipsized line, so a long name cannot take over the
                // row it shares with the content text.
                Text(
                    text = row.author,
                    fontSize = 16.sp,
                    color = DanmakuTheme.colorWarm.asColor(),
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = row.timeLabel,
                    fontSize = 16.sp,
                    color = DanmakuTheme.colorSand.asColor(),
                )
            }
            Text(
                text = row.content,
                fontSize = 17.sp,
                color = DanmakuTheme.colorBright.asColor(),
                lineHeight = 25.sp,
            )
            // The likes line appears when either count is positive. For example, likes 0 with
            // replyCount 3 still shows it, while both at zero hide it entirely.
            if (row.likes > 0 || row.replyCount > 0) {
                // Non-expandable rows get no suffix. Otherwise one of two fixed reply labels
                // carrying replyCount is chosen by expanded.
                val suffix =
                    if (!expandable) {
                        ""
                    } else if (expanded) {
                        " \u00b7 \u6536\u8d77 ${row.replyCount} \u6761\u56de\u590d \u25b2"
                    } else {
                        " \u00b7 \u5c55\u5f00 ${row.replyCount} \u6761\u56de\u590d \u25bc"
                    }
                // This line uses the warm author color only for expandable rows and the plain sand
                // color otherwise.
                Text(
                    text = "\u8d5e ${row.likes}$suffix",
                    fontSize = 16.sp,
                    color = if (expandable) DanmakuTheme.colorWarm.asColor() else DanmakuTheme.colorSand.asColor(),
                )
            }
        }
    }
}
