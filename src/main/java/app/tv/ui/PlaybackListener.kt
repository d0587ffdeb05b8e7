/*
 * Turns ExoPlayer callbacks for one TV playback session into updates of shared UI state, and into
 * automatic recovery when playback fails. Every callback first checks that its player is still the
 * one held in playerState, so a player that has been replaced stops affecting anything. Errors go
 * through a fixed order of attempts: a software-decoder rebuild, then a rebuild chosen by
 * recoveryState, then a VVdeC rebuild, then a classifier-driven retry, and finally a terminal
 * error message. Each rebuild pairs createPlayer2 with startPlayback and passes the json and
 * wasPlaying values read before the rebuild began. onTracksChanged handles a missing usable track
 * the same way: one software retry, then the terminal error.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.content.Context
import android.os.Build
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import app.playback.decoder.DecoderFailures
import app.playback.decoder.RecoveryAction
import app.anime.PlaybackLine
import app.tv.EpisodeItem
import app.tv.GateResult
import android.os.SystemClock
import app.playback.decoder.EpisodeRecoveryState
import app.playback.decoder.ErrorClassifier
import app.playback.decoder.ErrorKind
import app.playback.decoder.PlaybackError
import app.repo.ContentRepository
import app.tv.RapidTapDetector
import app.tv.LineAction
import app.tv.TrackGroupSnapshot
import app.tv.PlaybackUtilsKt.decideRetry
import app.tv.PlaybackUtilsKt.findBackupOption
import app.tv.PlaybackUtilsKt.hasNoUsableVideo
import app.tv.PlaybackUtilsKt.isAnimeHlsSource
import app.tv.PlaybackUtilsKt.toUserMessage
import com.eldetor.app.playback.VvdecNative
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps no state of its own; every flag, counter and tracker is a holder passed in from the
 * hosting screen, so writes made here reach the UI and any listener built for a later player.
 */
internal class PlaybackListener(
    private val player: ExoPlayer,
    private val pending: AtomicBoolean,
    private val tapDetector: RapidTapDetector,
    private val playerState: MutableState<ExoPlayer?>,
    private val mutedFlag: MutableState<Boolean>,
    private val flagState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val urlTracker: State<String>,
    private val valueState: MutableState<String?>,
    private val softwareOnly: Boolean,
    private val jsonTracker: State<JSONObject?>,
    private val progressTracker: TvProgressTracker,
    private val positionState: MutableLongState,
    private val fallbackState: MutableState<Boolean>,
    private val bufferingState: MutableState<Boolean>,
    private val hwFallbackState: MutableState<Boolean>,
    private val labelState: MutableState<String?>,
    private val indexState: MutableIntState,
    private val viewHolder: TvPlayerViewHolder,
    private val context: Context,
    private val launchRequest: TvPlaybackLaunchRequest,
    private val decoderState: MutableState<String>,
    private val cacheIndex: CoroutineScope,
    private val countState: MutableIntState,
    private val retryTrackerA: State<Boolean>,
    private val retryTrackerB: State<Boolean>,
    private val retryTrackerC: State<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val controllerState: MutableState<GateResult?>,
    private val dataState: MutableState<Any?>,
    private val queueTracker: State<List<EpisodeItem>>,
    private val metricsTracker: State<(String) -> Unit>,
    private val historyTracker: State<List<PlaybackLine>>,
    private val tagTracker: State<String>,
    private val linksTracker: State<Set<String>>,
    private val repository: ContentRepository,
    private val sessionState: MutableState<Set<String>>,
    private val linesState: MutableState<List<PlaybackLine>>,
    private val selectionState: MutableState<String?>,
    private val trackState: MutableState<JSONObject?>,
    private val optionsTracker: State<Set<String>>,
    private val backupState: MutableState<Set<String>>,
    private val episodeState: MutableState<String?>,
    private val detailState: MutableState<String?>,
    private val attemptCount: MutableIntState,
    private val priorityState: MutableIntState,
    private val retryCount: MutableIntState,
    private val favoriteState: MutableState<Boolean>,
    private val recoveryState: EpisodeRecoveryState,
    private val scope: CoroutineScope,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // The check compares by identity (!==) against the current player, so callbacks still
        // queued from a replaced player return here instead of changing busy or loading flags that
        // now belong to the new player.
        if (player !== LayoutBridge.readPlayer(playerState)) return
        when (state) {
            Player.STATE_BUFFERING -> {
                LayoutBridge.setBusy(busyState, true)
            }
            Player.STATE_READY -> {
                LayoutBridge.setBusy(busyState, false)
                val buffered = player.getBufferedPosition()
                // Only a positive buffered position is forwarded, so a ready state with nothing
                // buffered leaves the tracker's earlier value in place.
                if (buffered > 0) progressTracker.setBufferedMs(buffered)
                val source = LayoutBridge.readUrl(urlTracker)
                if (source.isNotBlank()) LayoutBridge.setStringValue(valueState, source)
            }
            // The episode in launchRequest.episodes whose match is the current url gets its id
            // passed to the callback in metricsTracker; nothing is called unless the queue has
            // items and a match is found.
            Player.STATE_ENDED -> {
                LayoutBridge.setBusy(busyState, false)
                val itemId = LayoutBridge.readUrl(urlTracker)
                val loaded = LayoutBridge.readQueue(queueTracker)
                if (loaded.isNotEmpty()) {
                    val item = LayoutBridge.findItem(launchRequest.episodes, itemId)
                    if (item != null) {
                        LayoutBridge.readMetrics(metricsTracker).invoke(item.id)
                    }
                }
            }
        }
        // The detector decides from this state whether to reload; the reload also needs a
        // non-blank url, a json and no controller in controllerState, and then the three tracker
        // and loading checks below.
        if (tapDetector.onEvent(state, SystemClock.elapsedRealtime())) {
            val url = LayoutBridge.readUrl(urlTracker)
            val json = LayoutBridge.readJson(jsonTracker)
            if (url.isNotBlank() && json != null && LayoutBridge.readController(controllerState) == null) {
                if (!LayoutBridge.isEnabled(retryTrackerC) && LayoutBridge.isLoading2(loadingState) && !LayoutBridge.hasValue(retryTrackerB)) {
                    // The result is computed before processAction runs and passed to it unchanged
                    // as wasPlaying.
                    val wasPlaying = LayoutBridge.computeSeekTarget(progressTracker, playerState, jsonTracker, positionState, player)
                    LayoutBridge.processAction(launchRequest, historyTracker, tagTracker, linksTracker, repository, playerState, sessionState, positionState, linesState, selectionState, dataState, controllerState, labelState, indexState, trackState, optionsTracker, backupState, episodeState, detailState, pending, tapDetector, cacheIndex, countState, busyState, flagState, mutedFlag, viewHolder, context, retryTrackerA, retryTrackerB, retryTrackerC, loadingState, attemptCount, priorityState, retryCount, url, wasPlaying, json)
                }
            }
        }
    }

    // Each branch that rebuilds or retries returns at once, so one error triggers at most one
    // recovery; only errors that no branch handles reach the terminal block at the end.
    override fun onPlayerError(error: PlaybackException) {
        if (player !== LayoutBridge.readPlayer(playerState)) return
        val url = LayoutBridge.readUrl(urlTracker)
        val json = LayoutBridge.readJson(jsonTracker)
        val wasPlaying = LayoutBridge.computeSeekTarget(progressTracker, playerState, jsonTracker, positionState, player)
        // Software decoding is forced when the listener was built software-only or when
        // fallbackState was set by an earlier fallback.
        val forceSoftware = softwareOnly || LayoutBridge.isFavorite(fallbackState)
        // bufferingState works as a one-shot guard here: it is set before the rebuild, so a second
        // decoder failure while it is still set skips this branch and falls through to the later
        // ones instead of rebuilding forever.
        if (!LayoutBridge.isLoading(bufferingState) && json != null && url.isNotBlank() && DecoderFailures.isDecoderFailure(error)) {
            LayoutBridge.setBufferingFlag(bufferingState, true)
            val local = LayoutBridge.createPlayer2(viewHolder, context, launchRequest, playerState, decoderState, softwareOnly || LayoutBridge.isMuted(hwFallbackState), true, forceSoftware)
            LayoutBridge.startPlayback(pending, tapDetector, cacheIndex, countState, busyState, flagState, mutedFlag, viewHolder, context, launchRequest, playerState, retryTrackerA, retryTrackerB, retryTrackerC, loadingState, controllerState, local, json, wasPlaying)
            return
        }
        if (json != null && url.isNotBlank() && ErrorClassifier.isSkippableError(error.errorCode, error)) {
            // The decision is keyed by url and the count in countState; a null result means this
            // error gets no rebuild from this branch.
            val recovery = recoveryState.decideRecovery(url, LayoutBridge.getCount(countState))
            if (recovery != null) {
                // Pending playback progress is flushed before the player is replaced.
                repository.playbackTracker.flush()
                val hevc = json.optString("codec").lowercase() in listOf("bytevc2", "bvc2")
                val synchronous = recovery == RecoveryAction.SYNCHRONOUS_SOFTWARE_FALLBACK
                // Example: on API 29, with a recovery that is not synchronous and the guard flag
                // false, allowHw stays false, and the flag is written back as false; on API 31 (S)
                // or later it is always true.
                val allowHw = LayoutBridge.isLoading(bufferingState) || synchronous || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                LayoutBridge.setBufferingFlag(bufferingState, allowHw)
                // A synchronous fallback sets fallbackState, so every later error and track check
                // computes forceSoftware or muted as true.
                if (synchronous) {
                    LayoutBridge.setLoading(fallbackState, true)
                    if (hevc) LayoutBridge.setEnabled(hwFallbackState, true)
                    LayoutBridge.setLabelAndIndex(labelState, indexState, "硬件解码异常，已自动切换兼容软解模式")
                }
                // && binds tighter than ||, so the first flag is true when the codec matches only
                // together with a synchronous recovery; for example, codec "BVC2" lowercases to a
                // match, and with a synchronous recovery the flag is true.
                val local = LayoutBridge.createPlayer2(viewHolder, context, launchRequest, playerState, decoderState, softwareOnly || LayoutBridge.isMuted(hwFallbackState) || synchronous && hevc, allowHw, forceSoftware || synchronous)
                LayoutBridge.startPlayback(pending, tapDetector, cacheIndex, countState, busyState, flagState, mutedFlag, viewHolder, context, launchRequest, playerState, retryTrackerA, retryTrackerB, retryTrackerC, loadingState, controllerState, local, json, wasPlaying)
                return
            }
        }
        // Decoder failures on these codecs can be retried with the native VVdeC decoder
        val hevc = json?.optString("codec")?.lowercase() in listOf("bytevc2", "bvc2")
        // Only these four decoder error codes qualify for the VVdeC rebuild.
        val vvDecError = error.errorCode in listOf(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, PlaybackException.ERROR_CODE_DECODING_FAILED, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED, PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES)
        // The branch is skipped when the decoder already reads "VVdeC", when the native library is
        // unavailable or when hwFallbackState is already set; setting that state on the next line
        // makes this rebuild happen at most once.
        if (hevc && vvDecError && !softwareOnly && !LayoutBridge.isMuted(hwFallbackState) && LayoutBridge.readDescription(decoderState) != "VVdeC" && VvdecNative.AVAILABLE && json != null) {
            LayoutBridge.setEnabled(hwFallbackState, true)
            val local = LayoutBridge.createPlayer2(viewHolder, context, launchRequest, playerState, decoderState, true, LayoutBridge.isLoading(bufferingState), forceSoftware)
            LayoutBridge.startPlayback(pending, tapDetector, cacheIndex, countState, busyState, flagState, mutedFlag, viewHolder, context, launchRequest, playerState, retryTrackerA, retryTrackerB, retryTrackerC, loadingState, controllerState, local, json, wasPlaying)
            return
        }
        val playbackError = ErrorClassifier.classifyError(error, false)
        val serverError = ErrorClassifier.isNetworkTimeoutOrServerError(error)
        val recoverable = ErrorClassifier.isNetworkRecoverable(error.errorCode, error, false)
        // For an anime HLS source, a range-not-satisfiable error also purges the cached media of the trimmed url from the
        // main dispatcher; the method does not return here, so the retry logic below still runs.
        if (json != null && ErrorClassifier.isRangeNotSatisfiable(error.errorCode, error, null, false)) {
            val current = json.optString("url").trim()
            if (current.length > 0 && isAnimeHlsSource(launchRequest.mode, json.optString("media_type"), current)) {
                scope.launch(Dispatchers.Main) { removeUriCache(context.applicationContext, current) }
            }
        }
        // Retries need a non-blank url and a positive shouldRetry from the classification, timeout
        // or server-error flag and recoverability computed above.
        if (url.isNotBlank() && ErrorClassifier.shouldRetry(false, playbackError, serverError, recoverable)) {
            val backup = findBackupOption(launchRequest.mode, json, LayoutBridge.readOptions(optionsTracker), System.currentTimeMillis())
            // The decision weighs the mode, the priority counter, whether a backup option exists,
            // and the history, tag and links trackers.
            val decision = decideRetry(launchRequest.mode, LayoutBridge.getPriority(priorityState), backup != null, LayoutBridge.readHistory(historyTracker), LayoutBridge.readTag(tagTracker), LayoutBridge.readLinks(linksTracker), 2)
            when (decision.kind) {
                // Reconnects on the same line, passing retry = false together with a status
                // message for the user.
                LineAction.SAME_LINE_REFRESH -> {
                    LayoutBridge.processResult(repository, launchRequest, playerState, attemptCount, priorityState, positionState, linesState, selectionState, tagTracker, labelState, indexState, retryCount, url, json, wasPlaying, retry = false, "播放连接波动，正在自动重连...")
                    return
                }
                LineAction.USE_BACKUP_URL -> {
                    // If no backup option exists, control leaves the when block and reaches the
                    // terminal error.
                    if (backup != null) {
                        LayoutBridge.startBackupPlayback(optionsTracker, backupState, episodeState, detailState, dataState, controllerState, labelState, indexState, playerState, pending, tapDetector, cacheIndex, countState, busyState, flagState, mutedFlag, viewHolder, context, launchRequest, retryTrackerA, retryTrackerB, retryTrackerC, loadingState, backup, wasPlaying, "播放线路波动，已自动切换备用线路")
                        return
                    }
                }
                LineAction.SWITCH_ANIME_LINE -> {
                    val next = decision.nextLine
                    // A decision without a next line also ends in the terminal error.
                    if (next != null) {
                        LayoutBridge.startLoadItem(repository, launchRequest, tagTracker, playerState, linksTracker, sessionState, positionState, linesState, selectionState, dataState, controllerState, labelState, indexState, trackState, url, next, wasPlaying, "当前线路异常，已自动切换至 ${next.name}")
                        return
                    }
                }
                else -> Unit
            }
        }
        // Terminal path: busy, flag and pending are cleared so the UI stops waiting, the error
        // reason is stored in dataState and a user message is sent through controllerState.
        LayoutBridge.setBusy(busyState, false)
        LayoutBridge.setFlagState(flagState, false)
        pending.set(false)
        LayoutBridge.writeDataItem(dataState, playbackError.reason)
        LayoutBridge.updateSource(controllerState, toUserMessage(playbackError))
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        if (player !== LayoutBridge.readPlayer(playerState)) return
        // Only seeks and seek adjustments update the trigger time; automatic transitions and other
        // discontinuities leave the detector as it is.
        if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) tapDetector.setLastTriggerMs(SystemClock.elapsedRealtime())
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (player !== LayoutBridge.readPlayer(playerState)) return
        // favoriteState mirrors the playing flag on every change.
        LayoutBridge.setFavorite(favoriteState, isPlaying)
    }

    override fun onRenderedFirstFrame() {
        if (player !== LayoutBridge.readPlayer(playerState)) return
        // A rendered frame proves playback started, so the pending and busy markers from
        // startPlayback are cleared.
        LayoutBridge.setMutedFlag(mutedFlag, true)
        LayoutBridge.setFlagState(flagState, false)
        pending.set(false)
        LayoutBridge.setBusy(busyState, false)
        // The detector is armed only here, after a frame has been shown.
        tapDetector.arm()
        val source = LayoutBridge.readUrl(urlTracker)
        if (source.isNotBlank()) LayoutBridge.setStringValue(valueState, source)
    }

    override fun onTracksChanged(tracks: Tracks) {
        if (player !== LayoutBridge.readPlayer(playerState)) return
        // Track changes seen while idle are ignored.
        if (player.playbackState == Player.STATE_IDLE) return
        // A usable track group means nothing needs doing; the rest of the method runs only when no
        // group is usable.
        if (!hasNoUsableVideo(tracks.groups.map { TrackGroupSnapshot(it.type, it.isSelected, it.isSupported) })) return
        val url = LayoutBridge.readUrl(urlTracker)
        val json = LayoutBridge.readJson(jsonTracker)
        val wasPlaying = LayoutBridge.computeSeekTarget(progressTracker, playerState, jsonTracker, positionState, player)
        // muted is true when software decoding is already in force, which is then the second time
        // this case has been seen.
        val muted = softwareOnly || LayoutBridge.isFavorite(fallbackState)
        // No playable video track with hardware decoding: retry once in software mode
        if (!muted && json != null && url.isNotBlank()) {
            // Setting fallbackState makes muted true on the next such event, so the software retry
            // happens once and a repeat goes to the error path below.
            LayoutBridge.setLoading(fallbackState, true)
            LayoutBridge.setBufferingFlag(bufferingState, true)
            val hevc = json.optString("codec").lowercase() in listOf("bytevc2", "bvc2")
            if (hevc) LayoutBridge.setEnabled(hwFallbackState, true)
            LayoutBridge.setLabelAndIndex(labelState, indexState, "当前视频轨道硬解不受支持，已自动切换软解模式")
            // A matching codec always sets the first flag, and both later flags are passed as true
            // for this rebuild.
            val local = LayoutBridge.createPlayer2(viewHolder, context, launchRequest, playerState, decoderState, softwareOnly || LayoutBridge.isMuted(hwFallbackState) || hevc, true, true)
            LayoutBridge.startPlayback(pending, tapDetector, cacheIndex, countState, busyState, flagState, mutedFlag, viewHolder, context, launchRequest, playerState, retryTrackerA, retryTrackerB, retryTrackerC, loadingState, controllerState, local, json, wasPlaying)
            return
        }
        // Any exception from prepare is discarded, so the error state below is always written.
        runCatching { player.prepare() }
        LayoutBridge.setBusy(busyState, false)
        LayoutBridge.setFlagState(flagState, false)
        pending.set(false)
        // The error kind is stored, and a PlaybackError with localPlayback = false is built only
        // to produce the user message.
        LayoutBridge.writeDataItem(dataState, ErrorKind.NO_VIDEO_TRACK)
        LayoutBridge.updateSource(controllerState, toUserMessage(PlaybackError(ErrorKind.NO_VIDEO_TRACK, localPlayback = false)))
    }
}
