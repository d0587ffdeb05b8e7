package app.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import app.anime.PlaybackLine
import app.playback.decoder.ErrorClassifier
import app.playback.decoder.LoadErrorRetryPolicy
import app.playback.decoder.VvdecRenderer
import app.repo.ContentRepository
import app.tv.ContentType
import app.tv.EpisodeItem
import app.tv.GateResult
import app.tv.PlaybackUtilsKt
import app.tv.RapidTapDetector
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * The player engine: builds players with the code's own policy (renderers with decoder fallback
 * and the optional VVdeC renderer, load control, track selector, load-error retry policy), starts a
 * resolved play spec on them, and the recovery steps PlaybackListener chooses between. Steps that
 * need a fresh play spec only change the screen's load keys (line, resume position, reload nonce);
 * the screen's load effect then resolves and starts again.
 */

/** Releases the current player and builds a new one, attached to the PlayerView when there is one. */
fun LayoutBridge.createPlayer2(
    viewHolder: TvPlayerViewHolder,
    context: Context,
    request: TvPlaybackLaunchRequest,
    playerState: MutableState<ExoPlayer?>,
    decoderState: MutableState<String>,
    vvdecFirst: Boolean,
    asyncQueueing: Boolean,
    preferSoftware: Boolean,
): ExoPlayer {
    PlaybackUtilsKt.releasePlayer(viewHolder.playerView, playerState.value)
    val player = ExoPlayer.Builder(context, VvdecRenderer(context, vvdecFirst, asyncQueueing, preferSoftware))
        .setLoadControl(PlaybackUtilsKt.buildExoPlayer(context, request.mode != ContentType.ANIME))
        .setTrackSelector(PlaybackUtilsKt.createTrackSelector(context, false))
        .setMediaSourceFactory(DefaultMediaSourceFactory(context, media.MediaExtractorsFactory()).setLoadErrorHandlingPolicy(LoadErrorRetryPolicy(3)))
        .build()
    // The decoder name is learnt again from the new player's first decoder initialisation.
    decoderState.value = ""
    playerState.value = player
    viewHolder.playerView?.player = player
    return player
}

/** Starts the play spec json on player at startPositionMs; the listener clears the markers on the first frame. */
fun LayoutBridge.startPlayback(
    pending: AtomicBoolean,
    tapDetector: RapidTapDetector,
    scope: CoroutineScope,
    countState: MutableIntState,
    busyState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    mutedFlag: MutableState<Boolean>,
    viewHolder: TvPlayerViewHolder,
    context: Context,
    request: TvPlaybackLaunchRequest,
    playerState: MutableState<ExoPlayer?>,
    resumedTracker: State<Boolean>,
    pausedTracker: State<Boolean>,
    gateTracker: State<Boolean>,
    loadingState: MutableState<Boolean>,
    controllerState: MutableState<GateResult?>,
    player: ExoPlayer,
    json: JSONObject,
    startPositionMs: Long,
) {
    pending.set(true)
    setBusy(busyState, true)
    setFlagState(flagState, true)
    setMutedFlag(mutedFlag, false)
    setLoading(loadingState, true)
    updateSource(controllerState, null)
    val url = json.optString("url").trim()
    val mediaType = json.optString("media_type").lowercase()
    val item = MediaItem.Builder()
        .setUri(url)
        .setMimeType(if (PlaybackUtilsKt.isHlsSource(mediaType, url)) MimeTypes.APPLICATION_M3U8 else null)
        .build()
    scope.launch {
        if (player !== playerState.value) return@launch
        runCatching {
            val dataSource = playbackDataSourceFactory(context, request.mode, json)
            val source = DefaultMediaSourceFactory(dataSource, media.MediaExtractorsFactory()).setLoadErrorHandlingPolicy(LoadErrorRetryPolicy(3)).createMediaSource(item)
            player.setMediaSource(source, startPositionMs.coerceAtLeast(0L))
            // Playback starts by itself only while the screen is resumed and the user has not paused.
            player.playWhenReady = isFlagSet(resumedTracker) && !hasValue(pausedTracker)
            player.prepare()
        }.onFailure { error ->
            setBusy(busyState, false)
            setFlagState(flagState, false)
            pending.set(false)
            updateSource(controllerState, PlaybackUtilsKt.toUserMessage(ErrorClassifier.classifyFailure(0, error, null, false)))
        }
    }
}

/**
 * The data source of a play spec, built the way the prefetch cache builds it: the media transport's
 * OkHttp upstream (anime DASH through the disk video cache), and for cenc the decrypting source over
 * a prefix cache whose completion purges the cached media (CacheSourceAction).
 */
fun playbackDataSourceFactory(context: Context, mode: ContentType, spec: JSONObject): androidx.media3.datasource.DataSource.Factory {
    val url = spec.optString("url").trim()
    val uri = android.net.Uri.parse(url)
    val mediaType = if (mode == ContentType.ANIME) spec.optString("media_type").lowercase() else ""
    val transport = app.anime.MediaTransport.fromJson(spec)
    val isMainland = mode == ContentType.MAINLAND
    if (PlaybackUtilsKt.isHlsSource(mediaType, url)) return app.anime.MediaRequestFactory.INSTANCE.create(transport, isMainland)
    val isAnimeDash = PlaybackUtilsKt.isAnimeHlsSource(mode, mediaType, url)
    val upstream: androidx.media3.datasource.DataSource.Factory = if (isAnimeDash) {
        app.anime.VideoCache.INSTANCE.createDataSourceFactory(context.applicationContext, transport, isMainland)
    } else {
        app.anime.MediaRequestFactory.INSTANCE.create(transport, isMainland)
    }
    val keyHex = spec.optString("key_hex")
    if (spec.optString("encryption").lowercase() != "cenc" || !keyHex.matches(Regex("[0-9a-fA-F]{32}"))) return upstream
    val cacheFactory = app.anime.CacheDataSource.CacheDataSourceFactory(uri, upstream)
    val key = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    return app.anime.CachingDataSource.CachingDataSourceFactory(uri, key, cacheFactory, CacheSourceAction(cacheFactory, isAnimeDash, context.applicationContext, uri))
}

/** Rebuffering that the detector judged stuck: the same spec is started again where it stood. */
fun LayoutBridge.processAction(
    request: TvPlaybackLaunchRequest,
    linesTracker: State<List<PlaybackLine>>,
    lineTracker: State<String>,
    triedLinesTracker: State<Set<String>>,
    repository: ContentRepository,
    playerState: MutableState<ExoPlayer?>,
    triedLinesState: MutableState<Set<String>>,
    positionState: MutableLongState,
    linesState: MutableState<List<PlaybackLine>>,
    selectionState: MutableState<String?>,
    dataState: MutableState<Any?>,
    controllerState: MutableState<GateResult?>,
    labelState: MutableState<String?>,
    indexState: MutableIntState,
    trackState: MutableState<JSONObject?>,
    optionsTracker: State<Set<String>>,
    backupState: MutableState<Set<String>>,
    episodeState: MutableState<String?>,
    detailState: MutableState<String?>,
    pending: AtomicBoolean,
    tapDetector: RapidTapDetector,
    scope: CoroutineScope,
    countState: MutableIntState,
    busyState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    mutedFlag: MutableState<Boolean>,
    viewHolder: TvPlayerViewHolder,
    context: Context,
    resumedTracker: State<Boolean>,
    pausedTracker: State<Boolean>,
    gateTracker: State<Boolean>,
    loadingState: MutableState<Boolean>,
    attemptCount: MutableIntState,
    priorityState: MutableIntState,
    retryCount: MutableIntState,
    url: String,
    wasPlaying: Long,
    json: JSONObject,
) {
    val player = playerState.value ?: return
    tapDetector.reset()
    setLabelAndIndex(labelState, indexState, "播放卡顿，正在自动恢复...")
    startPlayback(pending, tapDetector, scope, countState, busyState, flagState, mutedFlag, viewHolder, context, request, playerState, resumedTracker, pausedTracker, gateTracker, loadingState, controllerState, player, json, wasPlaying)
}

/** Same-line refresh: count it, keep the position, and have the load effect resolve the line again. */
fun LayoutBridge.processResult(
    repository: ContentRepository,
    request: TvPlaybackLaunchRequest,
    playerState: MutableState<ExoPlayer?>,
    attemptCount: MutableIntState,
    priorityState: MutableIntState,
    positionState: MutableLongState,
    linesState: MutableState<List<PlaybackLine>>,
    selectionState: MutableState<String?>,
    lineTracker: State<String>,
    labelState: MutableState<String?>,
    indexState: MutableIntState,
    retryCount: MutableIntState,
    url: String,
    json: JSONObject?,
    wasPlaying: Long,
    retry: Boolean,
    message: String,
) {
    repository.playbackTracker.flush()
    setPriority(priorityState, getPriority(priorityState) + 1)
    seekTo(positionState, wasPlaying)
    setLabelAndIndex(labelState, indexState, message)
    setSelectedIndex(retryCount, getIndex(retryCount) + 1)
}

/** Plays the backup URL of the current spec on the same player, remembering it as tried. */
fun LayoutBridge.startBackupPlayback(
    optionsTracker: State<Set<String>>,
    backupState: MutableState<Set<String>>,
    episodeState: MutableState<String?>,
    detailState: MutableState<String?>,
    dataState: MutableState<Any?>,
    controllerState: MutableState<GateResult?>,
    labelState: MutableState<String?>,
    indexState: MutableIntState,
    playerState: MutableState<ExoPlayer?>,
    pending: AtomicBoolean,
    tapDetector: RapidTapDetector,
    scope: CoroutineScope,
    countState: MutableIntState,
    busyState: MutableState<Boolean>,
    flagState: MutableState<Boolean>,
    mutedFlag: MutableState<Boolean>,
    viewHolder: TvPlayerViewHolder,
    context: Context,
    request: TvPlaybackLaunchRequest,
    resumedTracker: State<Boolean>,
    pausedTracker: State<Boolean>,
    gateTracker: State<Boolean>,
    loadingState: MutableState<Boolean>,
    backup: JSONObject,
    wasPlaying: Long,
    message: String,
) {
    val player = playerState.value ?: return
    writeSet(backupState, readOptions(optionsTracker) + backup.optString("url"))
    writeDataItem(dataState, null)
    setLabelAndIndex(labelState, indexState, message)
    startPlayback(pending, tapDetector, scope, countState, busyState, flagState, mutedFlag, viewHolder, context, request, playerState, resumedTracker, pausedTracker, gateTracker, loadingState, controllerState, player, backup, wasPlaying)
}

/** Switches to the next line: the current one is marked tried and the load effect resolves the new one. */
fun LayoutBridge.startLoadItem(
    repository: ContentRepository,
    request: TvPlaybackLaunchRequest,
    lineTracker: State<String>,
    playerState: MutableState<ExoPlayer?>,
    triedLinesTracker: State<Set<String>>,
    triedLinesState: MutableState<Set<String>>,
    positionState: MutableLongState,
    linesState: MutableState<List<PlaybackLine>>,
    selectionState: MutableState<String?>,
    dataState: MutableState<Any?>,
    controllerState: MutableState<GateResult?>,
    labelState: MutableState<String?>,
    indexState: MutableIntState,
    trackState: MutableState<JSONObject?>,
    url: String,
    next: PlaybackLine,
    wasPlaying: Long,
    message: String,
) {
    repository.playbackTracker.flush()
    writeSet(triedLinesState, readLinks(triedLinesTracker) + readUrl(lineTracker))
    writeDataItem(dataState, null)
    seekTo(positionState, wasPlaying)
    setLabelAndIndex(labelState, indexState, message)
    setUrl(selectionState, next.id)
}

/**
 * Plays another episode of the request (next episode, an episode of the panel, or auto-next at
 * the end): the resume position is saved, recovery state starts afresh, and the load effect picks
 * up the new episode id.
 */
fun LayoutBridge.processQueue(
    content: TvPlaybackLaunchRequest,
    restoredEpisode: Boolean,
    recovery: app.playback.decoder.EpisodeRecoveryState,
    playlist: List<*>,
    progressTracker: TvProgressTracker,
    tapDetector: RapidTapDetector,
    currentMediaId: MutableState<*>,
    statusLabel: MutableState<*>,
    statusCounter: MutableIntState,
    triggerState: MutableState<*>,
    playingState: MutableState<*>,
    historySaved: MutableState<*>,
    repository: ContentRepository,
    context: Context,
    playerState: MutableState<*>,
    errorKindState: MutableState<*>,
    lineState: MutableState<*>,
    shownUrlState: MutableState<*>,
    triedLines: MutableState<*>,
    triedBackups: MutableState<*>,
    gateState: MutableState<*>,
    jsonState: MutableState<*>,
    qualityState: MutableState<*>,
    panelState: MutableState<*>,
    positionState: MutableLongState,
    pausedState: MutableState<*>,
    mediaId: String,
) {
    val episode = content.episodes.firstOrNull { it.id == mediaId } ?: return
    if (!episode.isAvailable) {
        setLabelAndIndex(statusLabel, statusCounter, "该集暂不可播放")
        return
    }
    val leaving = readNote(currentMediaId)
    val position = progressTracker.positionMs
    // The episode being left and its position; the screen saves it as it does when playback ends.
    if (!leaving.isNullOrBlank() && position > 2_000L) write(historySaved, leaving to position)
    recovery.reset()
    tapDetector.reset()
    repository.playbackTracker.reset()
    writeSet(triedLines, emptySet<String>())
    writeSet(triedBackups, emptySet<String>())
    writeDataItem(errorKindState, null)
    setStringValue(shownUrlState, null)
    updateSource(gateState, null)
    writeDataItem(jsonState, null)
    writeDataItem(qualityState, null)
    seekTo(positionState, 0L)
    setUrl(lineState, null)
    setActive(pausedState, false)
    writeTrack(triggerState, app.playback.DownloadTrigger.Initial)
    setPlayerOptions(panelState, VisibilityMode.NONE)
    setUrl(currentMediaId, episode.id)
    setLabelAndIndex(statusLabel, statusCounter, "正在播放第 ${episode.number} 集")
}

/**
 * Plays a chosen quality variant: its track is merged into the current spec and started at the
 * current position. Returns whether the overlay should change (false when nothing was loaded).
 */
fun LayoutBridge.shouldLoad(
    request: TvPlaybackLaunchRequest,
    repository: ContentRepository,
    scope: CoroutineScope,
    gateStateAny: MutableState<*>,
    indexState: MutableIntState,
    context: Context,
    visibilityState: MutableState<*>,
    controllerState: MutableState<*>,
    fallbackState: MutableState<*>,
    progressTracker: TvProgressTracker,
    qualityStateAny: MutableState<*>,
    retryTracker: State<*>,
    positionState: MutableLongState,
    playerState: MutableState<ExoPlayer?>,
    jsonStateAny: MutableState<*>,
    busyState: MutableState<*>,
    flagState: MutableState<*>,
    mutedFlag: MutableState<*>,
    loadingState: MutableState<*>,
    labelState: MutableState<*>,
    countState: MutableIntState,
    interactionState: MutableIntState,
    pending: AtomicBoolean,
    tapDetector: RapidTapDetector,
    resumedTracker: State<Boolean>,
    pausedTracker: State<Boolean>,
    gateTracker: State<Boolean>,
    viewHolder: TvPlayerViewHolder,
    autoNext: Boolean,
    speedState: androidx.compose.runtime.MutableFloatState,
    trackState: MutableState<*>,
    summaryState: MutableState<*>,
    urlState: MutableState<*>,
    option: TvResolvedQualityOption,
): Boolean {
    @Suppress("UNCHECKED_CAST") val gateState = gateStateAny as MutableState<GateResult?>
    @Suppress("UNCHECKED_CAST") val qualityState = qualityStateAny as MutableState<TvResolvedQualities?>
    @Suppress("UNCHECKED_CAST") val jsonState = jsonStateAny as MutableState<JSONObject?>
    val qualities = qualityState.value ?: return false
    if (option.key == qualities.activeKey) return true
    if (option.vipRequired || option.track.optString("url").isBlank()) {
        setLabelAndIndex(labelState, indexState, "该清晰度需要 VIP 会员")
        return false
    }
    val player = playerState.value ?: return false
    val base = jsonState.value ?: return false
    val spec = JSONObject(base.toString())
    for (key in option.track.keys()) spec.put(key, option.track.get(key))
    val position = computePositionDefault(progressTracker, playerState, retryTracker, positionState)
    jsonState.value = spec
    qualityState.value = qualities.copy(activeKey = option.key)
    setLabelAndIndex(labelState, indexState, "已切换至 ${option.label}")
    // Recovery stays armed as it is; a caller whose state here is not the flag gets a fresh armed one.
    @Suppress("UNCHECKED_CAST")
    val armed = if (loadingState.value is Boolean) loadingState as MutableState<Boolean> else androidx.compose.runtime.mutableStateOf(true)
    @Suppress("UNCHECKED_CAST")
    startPlayback(pending, tapDetector, scope, countState, busyState as MutableState<Boolean>, flagState as MutableState<Boolean>, mutedFlag as MutableState<Boolean>, viewHolder, context, request, playerState, resumedTracker, pausedTracker, gateTracker, armed, gateState, player, spec, position)
    player.setPlaybackParameters(androidx.media3.common.PlaybackParameters(readFloat(speedState)))
    return true
}

/** The quality variants of a play spec: its "variants" with the selected "quality" as the active key. */
fun resolvedQualitiesOf(spec: JSONObject): TvResolvedQualities {
    val variants = spec.optJSONArray("variants")
    val options = (0 until (variants?.length() ?: 0)).mapNotNull { variants?.optJSONObject(it) }.map { variant ->
        TvResolvedQualityOption(
            key = variant.optInt("quality").toString(),
            label = variant.optString("title").ifBlank { variant.optString("desc") },
            vipRequired = variant.optBoolean("vip_required"),
            unsupported4kReason = null,
            track = variant,
        )
    }
    return TvResolvedQualities(spec.optInt("quality").toString(), options)
}

@Suppress("UNCHECKED_CAST")
private fun <T> write(state: MutableState<*>, value: T) {
    (state as MutableState<T>).value = value
}

/**
 * The gate dialog's retry: subject to the limiter per episode and line, it clears the gate,
 * resets the automatic-recovery counters and asks the load effect for a fresh spec at the current
 * position (trigger ManualRetry, reload nonce bumped).
 */
fun triggerManualRetry(
    limiter: app.ui.PlaybackRetryLimiter,
    repository: ContentRepository,
    content: TvPlaybackLaunchRequest,
    positionTracker: State<*>,
    interaction: MutableIntState,
    labelState: MutableState<String?>,
    indexState: MutableIntState,
    progress: TvProgressTracker,
    episodeState: MutableState<String?>,
    gateTracker: State<Boolean>,
    positionState: MutableLongState,
    playerState: MutableState<ExoPlayer?>,
    lineState: MutableState<String?>,
    priorityState: MutableIntState,
    attemptState: MutableIntState,
    gateState: MutableState<GateResult?>,
    triedFlag: MutableState<Boolean>,
    triggerState: MutableState<app.playback.DownloadTrigger?>,
    bufferingState: MutableState<Boolean>,
    pausedTracker: State<Boolean>,
    resumedTracker: State<Boolean>,
    retryCount: MutableIntState,
) {
    val key = app.playback.LoadRequests.requestKey(LayoutBridge.readNote(episodeState).orEmpty(), LayoutBridge.readNote(lineState))
    if (!limiter.tryAcquire(key)) {
        LayoutBridge.setLabelAndIndex(labelState, indexState, "重试过于频繁，请 ${limiter.remainingSeconds(key)} 秒后再试")
        return
    }
    LayoutBridge.noteUserInteraction(interaction)
    LayoutBridge.seekTo(positionState, LayoutBridge.computePositionDefault(progress, playerState, positionTracker, positionState))
    LayoutBridge.setPriority(priorityState, 0)
    LayoutBridge.setMode(attemptState, 0)
    LayoutBridge.setBufferingFlag(bufferingState, false)
    LayoutBridge.updateSource(gateState, null)
    LayoutBridge.writeTrack(triggerState, app.playback.DownloadTrigger.ManualRetry)
    LayoutBridge.setSelectedIndex(retryCount, LayoutBridge.getIndex(retryCount) + 1)
}
