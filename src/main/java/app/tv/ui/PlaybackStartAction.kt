/*
 * Decides how to react when playback is blocked by a policy limit. If the gate allows switching
 * channel, the supplied fallback runs. Otherwise it forwards its captured cooldown tracker,
 * repository, launch request and state holders to triggerManualRetry, in the same order that
 * function expects. The class holds no state of its own beyond these references, and every
 * decision is made on each invocation.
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
 * 策略受限时：可换线路则回退，否则触发手动重试。
 */
internal class PlaybackStartAction(
    private val gate: GateResult,
    private val fallback: () -> Unit,
    private val cooldownTracker: PlaybackRetryLimiter,
    private val repository: ContentRepository,
    private val content: TvPlaybackLaunchRequest,
    private val retryTracker: State<*>,
    private val retryCounter: MutableIntState,
    private val stateU: MutableState<String?>,
    private val indexState: MutableIntState,
    private val progress: TvProgressTracker,
    private val stateX: MutableState<String?>,
    private val retryTrackerB: State<Boolean>,
    private val positionState: MutableLongState,
    private val stateA: MutableState<ExoPlayer?>,
    private val stateB: MutableState<String?>,
    private val stateC: MutableIntState,
    private val stateD: MutableIntState,
    private val stateE: MutableState<GateResult?>,
    private val stateF: MutableState<Boolean>,
    private val stateG: MutableState<DownloadTrigger?>,
    private val stateH: MutableState<Boolean>,
    private val retryTrackerI: State<Boolean>,
    private val retryTrackerJ: State<Boolean>,
    private val retryCount: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The cast requires gate to be GateResult.PolicyLimit; any other subtype throws
        // ClassCastException, and neither branch runs.
        if ((gate as GateResult.PolicyLimit).canSwitchChannel) {
            // Switching channel is preferred, so no retry is counted on this path.
            fallback()
        } else {
            // The argument order must match triggerManualRetry's parameter list exactly, because
            // many neighbouring parameters share the same type and a swap would still compile.
            triggerManualRetry(
                cooldownTracker, repository, content, retryTracker, retryCounter, stateU, indexState,
                progress, stateX, retryTrackerB, positionState, stateA, stateB, stateC, stateD, stateE,
                stateF, stateG, stateH, retryTrackerI, retryTrackerJ, retryCount
            )
        }
    }
}
