/*
 * Wraps triggerManualRetry as a no-argument function object. It stores the limiter, repository,
 * launch request and every state holder the retry needs, so a caller can trigger the retry later
 * without holding those references itself. Each invocation forwards the same captured values. That
 * means repeated calls see the current contents of the state holders, not the values from
 * construction time.
 */
package app.tv.ui

import androidx.media3.exoplayer.ExoPlayer
import app.ui.PlaybackRetryLimiter
import app.repo.ContentRepository
import app.playback.DownloadTrigger
import app.tv.GateResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 对 triggerManualRetry 的函数引用。
 */
internal class TriggerManualRetryFunction(
    private val cooldownTracker: PlaybackRetryLimiter,
    private val repository: ContentRepository,
    private val content: TvPlaybackLaunchRequest,
    private val retryTracker: State<*>,
    private val retryCounter: MutableIntState,
    private val stateB: MutableState<String?>,
    private val indexState: MutableIntState,
    private val progress: TvProgressTracker,
    private val stateE: MutableState<String?>,
    private val retryTrackerF: State<Boolean>,
    private val positionState: MutableLongState,
    private val stateH: MutableState<ExoPlayer?>,
    private val stateI: MutableState<String?>,
    private val stateJ: MutableIntState,
    private val stateK: MutableIntState,
    private val stateL: MutableState<GateResult?>,
    private val stateM: MutableState<Boolean>,
    private val stateN: MutableState<DownloadTrigger?>,
    private val stateO: MutableState<Boolean>,
    private val retryTrackerP: State<Boolean>,
    private val retryTrackerQ: State<Boolean>,
    private val retryCount: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The order matches PlaybackStartAction's call. Several adjacent arguments share the same
        // type, so a reordering would compile and still pass the wrong states.
        triggerManualRetry(
            cooldownTracker, repository, content, retryTracker, retryCounter, stateB, indexState, progress,
            stateE, retryTrackerF, positionState, stateH, stateI, stateJ, stateK, stateL, stateM, stateN,
            stateO, retryTrackerP, retryTrackerQ, retryCount
        )
    }
}
