package app.tv.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player

/** Last known position, duration and buffered position of the player, sampled by the screen. */
class TvProgressTracker {
    var positionMs by mutableLongStateOf(0L)
    var durationMs by mutableLongStateOf(0L)
    var bufferedPositionMs by mutableLongStateOf(0L)

    fun setBufferedMs(ms: Long) {
        bufferedPositionMs = ms
    }

    fun sample(player: Player) {
        positionMs = player.currentPosition.coerceAtLeast(0L)
        durationMs = player.duration.coerceAtLeast(0L)
        bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0L)
    }
}
