/*
 * Runs when disposed. It may report playback progress for the current URL in the background, then
 * clears the loading and error flags and releases the player.
 */
package app.tv.ui

import A3.J_2
import A3.X_2
import app.repo.ContentRepository
import app.tv.releasePlayer
import C.E1_2
import C.K_2
import C.L_2
import C.u0_2
import kotlinx.coroutines.launch

class StatsReportTask(
    private val switchComponent: L_2,
    private val coroutineScope: J_2,
    private val setLoading: (Boolean) -> Unit,
    private val setError: (Boolean) -> Unit,
    private val playerView: TvPlayerViewHolder,
    private val currentUrl: E1_2,
    private val currentPlayer: u0_2,
    private val pageContent: ContentInfo,
    private val repo: ContentRepository
) : K_2 {
    override fun a() {
        val url = PlaybackState.readUrl(currentUrl)
        // If reading the position throws, progress falls back to 0, and a negative position is
        // clamped to 0.
        val progress = runCatching { PlaybackState.readPlayer(currentPlayer).l0().coerceAtLeast(0L) }.getOrDefault(0L)
        // Only positions past 2,000 ms are reported. For example, 1,500 ms skips the report, but
        // the flags are still reset and the player is still released.
        if (!url.isBlank() && progress > 2_000L) {
            coroutineScope.launch(X_2.b()) { reportStats(pageContent, repo, url, progress) }
        }
        setLoading(false)
        setError(false)
        releasePlayer(playerView.playerView, PlaybackState.readPlayer(currentPlayer))
    }
}
