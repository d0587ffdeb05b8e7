package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* The player's progress displays: the info band of the control card and the seek preview. */

/** Info band of the control card: the playing position against the duration, with a progress bar. */
@Composable
fun PlayerInfoHeader(info: TvProgressTracker) {
    val duration = info.durationMs
    val fraction = if (duration > 0L) (info.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.18f))) {
            Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(TvColors.accent))
        }
        Text("${formatClockText(info.positionMs)} / ${formatClockText(duration)}", color = TvColors.hintText, fontSize = 15.sp)
    }
}

internal fun formatClockText(ms: Long): String {
    val total = ms.coerceAtLeast(0L) / 1000L
    return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60) else "%d:%02d".format(total / 60, total % 60)
}

/**
 * Seek preview of Left/Right steps: the previewed position against the duration with its bar, and
 * the step direction; active is false once the preview is committed.
 */
@Composable
fun updatePosition(clock: TvProgressTracker, direction: Int, position: Long, duration: Long, active: Boolean) {
    val fraction = if (duration > 0L) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Column(
        modifier = Modifier.width(560.dp).clip(RoundedCornerShape(18.dp)).background(Color(0xCC101522)).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            (if (direction < 0) "◀◀ " else if (direction > 0) "▶▶ " else "") + "${formatClockText(position)} / ${formatClockText(duration)}",
            color = if (active) Color.White else TvColors.hintText,
            fontSize = 26.sp,
        )
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.18f))) {
            Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(TvColors.accent))
        }
    }
}
