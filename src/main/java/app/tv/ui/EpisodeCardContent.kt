/*
 * Draws an episode tile's number inside a Box, styling its text color and weight by whether the
 * episode is available.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.tv.EpisodeItem

class EpisodeCardContent(
    private val item: EpisodeItem,
) {
    @Composable
    fun renderEpisodeCard(
        surfaceScope: BoxScope,
        focused: Boolean,
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = item.number.toString(),
                color = if (item.isAvailable) Color.White else DanmakuTheme.colorSand.asColor(),
                fontSize = 18.sp,
                fontWeight = if (item.isAvailable) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
