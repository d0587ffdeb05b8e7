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
    private val pendingState: MutableState<Any?>,
    private val indexState: MutableIntState,
    private val context: Context,
    private val visibilityState: MutableState<VisibilityMode>,
    private val controllerState: MutableState<Any?>,
    private val fallbackState: MutableState<Any?>,
    private val progressTracker: TvProgressTracker,
    private val qualityState: MutableState<Any?>,
    private val retryTracker: State<*>,
    private val cacheState: MutableLongState,
    private val playerState: MutableState<ExoPlayer>,
    private val resultState: MutableState<Any?>,
    private val cachedState: MutableState<Any?>,
    private val selectionState: MutableState<Any?>,
    private val errorState: MutableState<Any?>,
    private val statusState: MutableState<Any?>,
    private val readyState: MutableState<Any?>,
    private val pageIndexState: MutableIntState,
    private val focusIndex: MutableIntState,
    private val loadingFlag: AtomicBoolean,
    private val tapDetector: RapidTapDetector,
    private val labelState: MutableState<Any?>,
    private val listState: MutableState<Any?>,
    private val itemsState: MutableState<Any?>,
    private val viewHolder: TvPlayerViewHolder,
    private val autoNext: Boolean,
    private val sourceHolder: MutableFloatState,
    private val trackState: MutableState<Any?>,
    private val summaryState: MutableState<Any?>,
    private val urlState: MutableState<Any?>,
    private val selectedIndex: MutableIntState,
) : (TvResolvedQualityOption) -> Unit {

    override fun invoke(option: TvResolvedQualityOption) {
        onOptionSelected(option)
    }

    fun onOptionSelected(option: TvResolvedQualityOption) {
        // Arguments are passed by position in shouldLoad's parameter order. Many of them share the
        // type MutableState<Any?> or MutableIntState, so swapping two still compiles but wires the wrong
        // state.
        val changed = LayoutBridge.shouldLoad(
            launchRequest, repository, cacheIndex, pendingState, indexState, context, visibilityState, controllerState, fallbackState, progressTracker, qualityState, retryTracker, cacheState, playerState, resultState, cachedState, selectionState, errorState, statusState, readyState, pageIndexState, focusIndex, loadingFlag, tapDetector, labelState, listState, itemsState, viewHolder, autoNext, sourceHolder, trackState, summaryState, urlState, option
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
