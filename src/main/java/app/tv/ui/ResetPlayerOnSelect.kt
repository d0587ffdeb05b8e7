/*
 * Switches playback to a chosen route string. It saves the current playback position and clears
 * the entries, name, summary and track state. It then stores the route in urlState, stops the
 * repository's playback tracker and shows the controls.
 */
package app.tv.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import app.playback.DownloadTrigger
import app.repo.ContentRepository

class ResetPlayerOnSelect(
    private val repository: ContentRepository,
    private val progressTracker: TvProgressTracker,
    private val playerState: MutableState<ExoPlayer>,
    private val retryTracker: State<*>,
    private val cacheState: MutableLongState,
    private val entriesState: MutableState<Any?>,
    private val nameState: MutableState<String>,
    private val trackState: MutableState<Any?>,
    private val summaryState: MutableState<String>,
    private val urlState: MutableState<String>,
    private val selectedIndex: MutableIntState,
    private val visibilityState: MutableState<VisibilityMode>,
) : (String) -> Unit {

    override fun invoke(value: String) {
        onRouteSelected(value)
    }

    fun onRouteSelected(route: String) {
        // The position is computed from the player and trackers before any state is cleared, so it
        // reflects the playback being left.
        LayoutBridge.seekTo(cacheState, LayoutBridge.computePositionDefault(progressTracker, playerState, retryTracker, cacheState))
        LayoutBridge.writeEntries(entriesState, emptySet<String>())
        LayoutBridge.setName2(nameState, null)
        // trackState is set to DownloadTrigger.LineSwitch in the same pass that points urlState at
        // the new route.
        LayoutBridge.writeTrack(trackState, DownloadTrigger.LineSwitch)
        LayoutBridge.writeSummary(summaryState, "")
        // The route is stored unchanged as the new URL.
        LayoutBridge.setUrl(urlState, route)
        repository.playbackTracker.stop()
        // Ends with the same clear-then-CONTROLS sequence as ResetControlsVisibility.
        LayoutBridge.clearSelection(selectedIndex)
        LayoutBridge.setPlayerOptions(visibilityState, VisibilityMode.CONTROLS)
    }
}
