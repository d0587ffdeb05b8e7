/*
 * Holds a player, an item and a position, and in a coroutine passes the item and the clamped
 * position to player.d.
 */
package app.tv.ui

import A3.CoroutineScope
import C1.u_2
import androidx.media3.exoplayer.ExoPlayer

private class SeekPlayerCoroutine(
    private val player: ExoPlayer,
    private val item: u_2,
    private val positionMs: Long,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Negative positions are raised to zero; for example, -500 becomes 0, while 1200 stays
        // 1200.
        player.d(item, positionMs.coerceAtLeast(0L))
    }
}
