/*
 * Draws the current title as a single-line, pill-shaped label. invoke forwards straight to
 * renderTitle. The text comes from nameState and is read inside the Box content, so a new name
 * redraws the label without rebuilding this object.
 */
package app.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text

class PlayerTitleOverlay(
    private val nameState: MutableState<String>,
) {
    @Composable
    operator fun invoke(anim: AnimatedVisibilityScope) {
        renderTitle(anim)
    }

    @Composable
    private fun renderTitle(animVisScopeProvided: AnimatedVisibilityScope) {
        Box(
            modifier = Modifier
                .widthIn(max = 760.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(TvColors.surface)
                .border(1.5f.dp, TvColors.accent.copy(alpha = 0.78f), RoundedCornerShape(999.dp))
                .padding(horizontal = 24.dp, vertical = 11.dp),
        ) {
            // The delegate reads nameState.value during composition, so writing a new name
            // recomposes this Text. widthIn caps the box at 760.dp, and maxLines 1 with Ellipsis
            // cuts long titles at that width.
            val titleName by nameState
            Text(
                text = titleName,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
