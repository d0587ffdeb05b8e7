/*
 * Draws the inside of one episode tile: the episode number centred over an optional status line,
 * with colour and weight picked from the availability and VIP flags.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.tv.EpisodeItem

/**
 * Holds one episode for rendering; EpisodeItemBuilder makes a fresh instance for each tile it
 * composes.
 */
class EpisodeBadgeContent(
    private val episode: EpisodeItem,
) {
    @Composable
    fun renderBadge(
        focused: Boolean,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = episode.number.toString(),
                color = if (episode.isAvailable) Color.White else DanmakuTheme.colorSoft.asColor(),
                fontSize = 19.sp,
                fontWeight = if (episode.isAvailable) FontWeight.Bold else FontWeight.Medium,
            )
            // Unavailability wins over VIP, so an unavailable VIP episode shows only the
            // unavailable label, and an available non-VIP episode shows the number alone.
            if (!episode.isAvailable) {
                Text("不可播", color = DanmakuTheme.colorSoft.asColor(), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            } else if (episode.isVip) {
                Text("VIP", style = TextStyle(brush = DanmakuTheme.primaryStyle), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
