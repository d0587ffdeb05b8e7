/*
 * Draws an episode tile's number inside a Box, styling its text color and weight by whether the
 * episode is available.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.tv.EpisodeItem

class EpisodeCardContent(
    private val item: EpisodeItem,
) {
    @Composable
    fun renderEpisodeCard(
        surfaceScope: r.h_2,
        focused: Boolean,
    ) {
        Box(
            modifier =
                androidx.compose.foundation.layout.d_2
                    .f(Modifier),
            contentAlignment = O.b_2.a.e(),
        ) {
            Text(
                text = item.number.toString(),
                color = if (item.isAvailable) Color.White else DanmakuTheme.colorSand,
                fontSize = D0.y_2.e(18),
                fontWeight = if (item.isAvailable) w0.q_2.o.a() else w0.q_2.o.c(),
            )
        }
    }
}
