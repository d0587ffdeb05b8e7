/*
 * Draws one series cover card. Layers are stacked in a full-size Box: the cover image, then a
 * darkening gradient with the title pinned bottom-start, then an optional accent bar. The card
 * counts as selected when its own index equals getLimitValue(indexState). A selected card gets a
 * bold title and a 3 dp accent bar, while other cards get a medium-weight title and no bar. The
 * state is read during composition, so changing indexState recomposes the highlight.
 */
package app.tv.ui

import app.repo.ContentRepository
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FocusableSurfaceContent(
    private val series: TvPosterCardModel,
    private val repo: ContentRepository,
    private val index: Int,
    private val indexState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        surfaceScope: BoxScope,
        focused: Boolean,
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The card's own index, not the state value, is passed as CoverImage's last argument.
            TvPosterImage(
                series.coverUrl,
                repo.config,
                Modifier.fillMaxSize(),
                index,
            )
            // Darkening gradient behind the title
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color(0x28090C12),
                            0.5f to Color(0x66090C12),
                            1f to Color(0xCC060913),
                        )
                    )
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                contentAlignment = Alignment.BottomStart,
            ) {
                // Long titles are cut to a single line ending in an ellipsis.
                Text(
                    text = series.title,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = if (index == getLimitValue(indexState)) {
                        FontWeight.Bold
                    } else {
                        FontWeight.Medium
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Accent bar along the bottom of the selected cover
            if (index == getLimitValue(indexState)) {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(3.dp)
                        .background(TvColors.accent)
                )
            }
        }
    }
}
