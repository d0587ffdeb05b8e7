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
import app.tv.data.TvRepository
import app.playback.DownloadTrigger
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 4K 门控时：选取首个无需 VIP 且可解码的片源重新加载；没有可用片源则记为手动重试。其余情况走回退。
 */
internal class RetryPlaybackAction(
    private val gate: GateResult,
    private val fallback: () -> Unit,
    private val playbackResult: MutableState<LoadResult>,
    private val urlState: MutableState<String?>,
    private val content: TvPlaybackLaunchRequest,
    private val repository: TvRepository,
    private val scope: CoroutineScope,
    private val trackState: MutableState<String?>,
    private val indexState: MutableIntState,
    private val context: Context,
    private val sourceState: MutableState<String?>,
    private val channelState: MutableState<String?>,
    private val progress: TvPlaybackClockState,
    private val selectionState: MutableState<String?>,
    private val retryTracker: State<Boolean>,
    private val positionState: MutableLongState,
    private val stateD: MutableState<ExoPlayer?>,
    private val stateE: MutableState<String?>,
    private val stateF: MutableState<DownloadTrigger?>,
    private val stateG: MutableState<String?>,
    private val stateH: MutableState<String?>,
    private val stateI: MutableState<DownloadTrigger?>,
    private val stateJ: MutableState<String?>,
    private val retryCount: MutableIntState,
    private val counterState: MutableIntState,
    private val activeFlag: AtomicBoolean,
    private val rapidTapDetector: RapidTapDetector,
    private val stateO: MutableState<String?>,
    private val stateP: MutableState<String?>,
    private val stateQ: MutableState<Boolean>,
    private val viewHolder: TvPlayerViewHolder,
    private val forceFlag: Boolean,
    private val sourceHolder: MutableFloatState,
    private val stateU: MutableState<String?>,
    private val stateV: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The cast requires gate to be a GateResult.VipGate; any other subtype throws
        // ClassCastException here, before the fallback is reached.
        if ((gate as GateResult.VipGate).is4K) {
            // Candidates are scanned in list order, and a candidate must pass three tests. For
            // example, given [A (vipRequired), B (unsupported4kReason set), C (no flags, codec
            // reason null)], C is chosen. An empty list yields null.
            val best = readLoadResult(playbackResult)
                .candidates
                .firstOrNull { !it.vipRequired && it.unsupported4kReason == null && HardwareCodecSupport.getUnsupported4kReason(it.track) == null }
            // urlState is cleared in both branches, before a new source is loaded or a manual
            // retry is recorded.
            updateSource(urlState, null)
            if (best != null) {
                // shouldLoad receives the chosen candidate as its last argument, along with the
                // current load result.
                shouldLoad(
                    content, repository, scope, trackState, indexState, context, sourceState, urlState, channelState,
                    progress, selectionState, retryTracker, positionState, stateD, stateE, stateF, stateG,
                    stateH, stateI, stateJ, retryCount, counterState, activeFlag, rapidTapDetector, stateO, stateP, stateQ, viewHolder, forceFlag,
                    sourceHolder, stateU, stateV, playbackResult, best
                )
            } else {
                // The position is computed from the clock and state first, then stored in
                // positionState so the retry starts from it.
                seekTo(positionState, computePositionDefault(progress, selectionState, retryTracker, positionState))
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
