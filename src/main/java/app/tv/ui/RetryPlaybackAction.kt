/*
 * Handles a retry under a VIP gate. It picks the first playback candidate that needs no VIP and
 * has no 4K decoding problem, then hands it to shouldLoad together with every piece of player
 * state. If no candidate qualifies, it records a manual retry instead: it writes the resume
 * position, sets a ManualRetry trigger and bumps the retry counter. Gates that are not 4K go to
 * the supplied fallback. The constructor only captures state holders, so all work happens when the
 * action is invoked.
 */
package app.tv.ui

import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableFloatState
import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import app.playback.decoder.HardwareCodecSupport
import app.tv.GateResult
import app.tv.RapidTapDetector
import app.repo.ContentRepository
import app.tv.ui.LayoutBridge.computePositionDefault
import app.tv.ui.LayoutBridge.getIndex
import app.tv.ui.LayoutBridge.readLoadResult
import app.tv.ui.LayoutBridge.seekTo
import app.tv.ui.LayoutBridge.setSelectedIndex
import app.tv.ui.LayoutBridge.updateSource
import app.tv.ui.LayoutBridge.writeTrack
import app.playback.DownloadTrigger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 4K 门控时：选取首个无需 VIP 且可解码的片源重新加载；没有可用片源则记为手动重试。其余情况走回退。
 */
internal class RetryPlaybackAction(
    private val gate: GateResult,
    private val fallback: () -> Unit,
    private val playbackResult: MutableState<TvResolvedQualities?>,
    private val urlState: MutableState<*>,
    private val content: TvPlaybackLaunchRequest,
    private val repository: ContentRepository,
    private val scope: CoroutineScope,
    private val trackState: MutableState<*>,
    private val indexState: MutableIntState,
    private val context: Context,
    private val sourceState: MutableState<*>,
    private val channelState: MutableState<*>,
    private val progress: TvProgressTracker,
    private val selectionState: MutableState<*>,
    private val retryTracker: State<*>,
    private val positionState: MutableLongState,
    private val stateD: MutableState<ExoPlayer?>,
    private val stateE: MutableState<*>,
    private val stateF: MutableState<*>,
    private val stateG: MutableState<*>,
    private val stateH: MutableState<*>,
    private val stateI: MutableState<*>,
    private val stateJ: MutableState<*>,
    private val retryCount: MutableIntState,
    private val counterState: MutableIntState,
    private val activeFlag: AtomicBoolean,
    private val rapidTapDetector: RapidTapDetector,
    private val stateO: State<Boolean>,
    private val stateP: State<Boolean>,
    private val stateQ: State<Boolean>,
    private val viewHolder: TvPlayerViewHolder,
    private val forceFlag: Boolean,
    private val sourceHolder: MutableFloatState,
    private val stateU: MutableState<*>,
    private val stateV: MutableState<*>,
) : () -> Unit {
    override fun invoke() {
        // The cast requires gate to be a GateResult.VipGate; any other subtype throws
        // ClassCastException here, before the fallback is reached.
        if ((gate as GateResult.VipGate).is4K) {
            // Candidates are scanned in list order, and a candidate must pass three tests. For
            // example, given [A (vipRequired), B (unsupported4kReason set), C (no flags, codec
            // reason null)], C is chosen. An empty list yields null.
            val best = readLoadResult(playbackResult)
                ?.options.orEmpty()
                .firstOrNull { !it.vipRequired && it.unsupported4kReason == null && HardwareCodecSupport.INSTANCE.getUnsupported4kReason(it.track) == null }
            // urlState is cleared in both branches, before a new source is loaded or a manual
            // retry is recorded.
            updateSource(urlState, null)
            if (best != null) {
                // shouldLoad receives the chosen candidate as its last argument, along with the
                // current load result.
                LayoutBridge.shouldLoad(
                    content, repository, scope, trackState, indexState, context, sourceState, urlState, channelState,
                    progress, selectionState, retryTracker, positionState, stateD, stateE, stateF, stateG,
                    stateH, stateI, stateJ, retryCount, counterState, activeFlag, rapidTapDetector, stateO, stateP, stateQ, viewHolder, forceFlag,
                    sourceHolder, stateU, stateV, playbackResult, best
                )
            } else {
                // The position is computed from the clock and state first, then stored in
                // positionState so the retry starts from it.
                seekTo(positionState, computePositionDefault(progress, stateD, retryTracker, positionState))
                writeTrack(stateI, DownloadTrigger.ManualRetry)
                // Incrementing the counter, for example from 2 to 3, is what distinguishes this
                // retry from the previous one.
                setSelectedIndex(retryCount, getIndex(retryCount) + 1)
            }
            // Returning here keeps the fallback from also running for 4K gates.
            return
        }
        // Reached only when the VIP gate is not marked 4K.
        fallback()
    }
}
