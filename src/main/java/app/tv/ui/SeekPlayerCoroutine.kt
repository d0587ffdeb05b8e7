/*
 * Holds a player, an item and a position, and in a coroutine passes the item and the clamped
 * position to player.d.
 */
package app.tv.ui

import androidx.media3.common.MediaItem
import kotlinx.coroutines.CoroutineScope
import androidx.media3.exoplayer.ExoPlayer

internal class SeekPlayerCoroutine(
    private val player: ExoPlayer,
    private val item: MediaItem,
    private val positionMs: Long,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Negative positions are raised to zero; for example, -500 becomes 0, while 1200 stays
        // 1200.
        player.setMediaItem(item, positionMs.coerceAtLeast(0L))
    }
}
