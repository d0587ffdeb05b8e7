/*
 * Applies a chosen quality option by handing the option and all the shared player state, trackers
 * and settings to LayoutBridge.shouldLoad. The Boolean that shouldLoad returns decides whether the
 * overlay changes at all. When it does change, the overlay either returns to the controls or
 * hides, depending on whether controllerState holds a value.
 */
package app.tv.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import app.tv.RapidTapDetector
import app.repo.ContentRepository
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicBoolean

class PlayerOptionSelected(
    private val launchRequest: TvPlaybackLaunchRequest,
    private val repository: ContentRepository,
    private val cacheIndex: CoroutineScope,
    private val pendingState: MutableState<*>,
    private val indexState: MutableIntState,
    private val context: Context,
    private val visibilityState: MutableState<VisibilityMode>,
    private val controllerState: MutableState<*>,
    private val fallbackState: MutableState<*>,
    private val progressTracker: TvProgressTracker,
    private val qualityState: MutableState<*>,
    private val retryTracker: State<*>,
    private val cacheState: MutableLongState,
    private val playerState: MutableState<ExoPlayer?>,
    private val resultState: MutableState<*>,
    private val cachedState: MutableState<*>,
    private val selectionState: MutableState<*>,
    private val errorState: MutableState<*>,
    private val statusState: MutableState<*>,
    private val readyState: MutableState<*>,
    private val pageIndexState: MutableIntState,
    private val focusIndex: MutableIntState,
    private val loadingFlag: AtomicBoolean,
    private val tapDetector: RapidTapDetector,
    private val resumedTracker: State<Boolean>,
    private val pausedTracker: State<Boolean>,
    private val gateTracker: State<Boolean>,
    private val viewHolder: TvPlayerViewHolder,
    private val autoNext: Boolean,
    private val sourceHolder: MutableFloatState,
    private val trackState: MutableState<*>,
    private val summaryState: MutableState<*>,
    private val urlState: MutableState<*>,
    private val selectedIndex: MutableIntState,
) : (TvResolvedQualityOption) -> Unit {

    override fun invoke(option: TvResolvedQualityOption) {
        onOptionSelected(option)
    }

    fun onOptionSelected(option: TvResolvedQualityOption) {
        // Arguments are passed by position in shouldLoad's parameter order. Many of them share the
        // type MutableState<*> or MutableIntState, so swapping two still compiles but wires the wrong
        // state.
        val changed = LayoutBridge.shouldLoad(
            launchRequest, repository, cacheIndex, pendingState, indexState, context, visibilityState, controllerState, fallbackState, progressTracker, qualityState, retryTracker, cacheState, playerState, resultState, cachedState, selectionState, errorState, statusState, readyState, pageIndexState, focusIndex, loadingFlag, tapDetector, resumedTracker, pausedTracker, gateTracker, viewHolder, autoNext, sourceHolder, trackState, summaryState, urlState, option
        )
        // When shouldLoad returns false, the visibility mode is left exactly as it was.
        if (changed) {
            // controllerState is read after shouldLoad returns, so any value written during that
            // call decides the branch: null clears the selection and shows CONTROLS, and any other
            // value sets NONE.
            if (LayoutBridge.readController(controllerState) == null) {
                LayoutBridge.clearSelection(selectedIndex)
                LayoutBridge.setPlayerOptions(visibilityState, VisibilityMode.CONTROLS)
            } else {
                LayoutBridge.setPlayerOptions(visibilityState, VisibilityMode.NONE)
            }
        }
    }
}
