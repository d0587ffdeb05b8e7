/*
 * Runs when disposed. It may report playback progress for the current URL in the background, then
 * clears the loading and error flags and releases the player.
 */
package app.tv.ui

import kotlinx.coroutines.CoroutineScope
import app.repo.ContentRepository
import app.tv.PlaybackUtilsKt.releasePlayer
import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.State
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch

class StatsReportTask(
    private val switchComponent: DisposableEffectScope,
    private val coroutineScope: CoroutineScope,
    private val setLoading: (Boolean) -> Unit,
    private val setError: (Boolean) -> Unit,
    private val playerView: TvPlayerViewHolder,
    private val currentUrl: State<*>,
    private val currentPlayer: MutableState<*>,
    private val pageContent: TvPlaybackLaunchRequest,
    private val repo: ContentRepository
) : DisposableEffectResult {
    override fun dispose() {
        val url = LayoutBridge.readUrl(currentUrl)
        // If reading the position throws, progress falls back to 0, and a negative position is
        // clamped to 0.
        val progress = runCatching { LayoutBridge.readPlayer(currentPlayer).currentPosition.coerceAtLeast(0L) }.getOrDefault(0L)
        // Only positions past 2,000 ms are reported. For example, 1,500 ms skips the report, but
        // the flags are still reset and the player is still released.
        if (!url.isBlank() && progress > 2_000L) {
            coroutineScope.launch(Dispatchers.IO) { reportStats(pageContent, repo, url, progress) }
        }
        setLoading(false)
        setError(false)
        releasePlayer(playerView.playerView, LayoutBridge.readPlayer(currentPlayer))
    }
}
