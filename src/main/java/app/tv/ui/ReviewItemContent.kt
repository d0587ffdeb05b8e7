/*
 * Renders one review from a list as a focusable card inside a lazy list item. It shows a header,
 * an optional title and the body text. The card's click does nothing, so focus only gives visual
 * feedback.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.TvReviewRow

// Read-only review card: header row with name and rating, then title and text.
class ReviewItemContent(
    private val reviews: List<Any?>
) {
    @Composable
    fun itemContent(scope: LazyItemScope, index: Int) {
        // The cast assumes every entry is a TvReviewRow. Any other type throws ClassCastException,
        // and an index past the end throws as well.
        val review = reviews.get(index) as TvReviewRow
        // The onClick lambda is empty, so pressing the card has no effect. A focusedScale of 1.02
        // enlarges the card by two percent while it has focus.
        TvFocusableSurface(
            onClick = { },
            shape = RoundedCornerShape(12.dp),
            scale = 1.02F
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header's first label shows the review's id.
                    Text(
                        review.author,
                        color = DanmakuTheme.colorSnow.asColor(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A rating of zero or below counts as absent and gets no label. For example,
                    // 4.5 shows "4.5 分", while 0.0 shows nothing.
                    if (review.rating > 0.0) {
                        Text(
                            "${review.rating} 分",
                            color = DanmakuTheme.colorSnow.asColor(),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // Titles that are empty or only whitespace are skipped, so they take no vertical
                // space.
                if (!review.title.isBlank()) {
                    Text(
                        review.title,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The body text is always drawn, even when the content is empty.
                Text(
                    review.content,
                    color = DanmakuTheme.colorBright.asColor(),
                    fontSize = 17.sp,
                    lineHeight = 25.sp
                )
            }
        }
    }
}
