/*
 * Hosts a video player as one Composable that owns every piece of player state in remembered
 * holders and hands them to helper functions and listener objects, which read and write them. A
 * load effect, keyed by episode, line, reload nonce and decoder mode, resolves the stream spec on
 * the IO dispatcher, stores its url, qualities and lines, creates an ExoPlayer through
 * LayoutBridge.createPlayer2 and starts it. Each new player value re-registers the listeners and
 * restarts the 500 ms progress sampler. Remote keys go through KeyEventHandler on the root box,
 * panelState chooses the overlay shown, and watch positions are saved on saveScope.
 */
package app.tv.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer
import app.anime.PlaybackLine
import app.playback.DownloadTrigger
import app.playback.LoadRequests
import app.playback.decoder.EpisodeRecoveryState
import app.playback.decoder.HardwareCodecSupport
import app.repo.ContentRepository
import app.tv.ContentType
import app.tv.DecoderMode
import app.tv.EpisodeGroup
import app.tv.EpisodeGrouper
import app.tv.ErrorMapper
import app.tv.GateResult
import app.tv.RapidTapDetector
import app.tv.UserSettings
import app.ui.PlaybackRetryLimiter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The player: resolves the chosen episode's stream, plays it on a PlayerView, and hosts the
 * remote-key handling, controls, panels, danmaku, comments, recovery and gate dialogs. Every
 * piece gets its state holders from here. onExit leaves playback (the second Back does it too).
 */
@Composable
fun TvPlayerScreen(
    request: TvPlaybackLaunchRequest,
    repository: ContentRepository,
    settings: UserSettings,
    onExit: () -> Unit,
    onSettingsChanged: (UserSettings) -> Unit = {},
    onRequestLogin: (String) -> Unit = NoOpStringConsumer,
) {
    val context = LocalContext.current
    // scope belongs to the composition and is cancelled when the screen leaves, unlike saveScope
    // below.
    val scope = rememberCoroutineScope()
    // Saving the watch position must outlive the screen, so it runs on a scope of its own; a failed
    // save (logged out, offline) is dropped rather than taking the app down.
    val saveScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.IO + kotlinx.coroutines.CoroutineExceptionHandler { _, _ -> }) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    // viewHolder is passed to the player creation, the PlayerView factory, attacher and detacher,
    // and the exit task, so the view and the player meet through it.
    val viewHolder = remember { TvPlayerViewHolder() }
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    val decoderState = remember { mutableStateOf("") }
    val tracker = remember { TvProgressTracker() }
    val tapDetector = remember { RapidTapDetector(45_000L, 3, 2_500L, ElapsedRealtimeReaderAlt) }
    val recoveryState = remember { EpisodeRecoveryState() }
    val limiter = remember { PlaybackRetryLimiter() }
    // The server's anime retry policy (retries before a cooldown, its length) limits the manual retries.
    LaunchedEffect(limiter) { if (request.mode == ContentType.ANIME) limiter.policy = repository.playbackRetryPolicy() }
    // The same AtomicBoolean reaches startPlayback, PlaybackListener and PlayerOptionSelected, so
    // they share one pending flag.
    val pending = remember { AtomicBoolean(false) }

    // What to load: episode, line, resume position, reload nonce and the trigger of the reload.
    val episodeState = remember { mutableStateOf<String?>(request.episodeId) }
    // Null until a line is chosen; it is passed as-is to resolvePlayback and keys the load effect.
    val lineState = remember { mutableStateOf<String?>(null) }
    // Starts at the request's start position; a value above zero is passed to flagsForTrigger as
    // the resume flag.
    val positionState = remember { mutableLongStateOf(request.startPositionMs) }
    // Bumping the nonce reruns the load effect with the same episode and line.
    val reloadNonce = remember { mutableIntStateOf(0) }
    // Initial for the first load; the load effect resets it to null after a successful start, so a
    // later run nobody set a trigger for counts as AutoRecover.
    val triggerState = remember { mutableStateOf<DownloadTrigger?>(DownloadTrigger.Initial) }

    // What is playing: spec, its url, quality variants and lines; tried lines and backup urls.
    val jsonState = remember { mutableStateOf<JSONObject?>(null) }
    // Trimmed url of the last resolved spec; it goes back to resolvePlayback only when the flags
    // ask for a local reload.
    val urlState = remember { mutableStateOf("") }
    val shownUrlState = remember { mutableStateOf<String?>(null) }
    val qualityState = remember { mutableStateOf<TvResolvedQualities?>(null) }
    val linesState = remember { mutableStateOf<List<PlaybackLine>>(emptyList()) }
    // Lines and backup urls already tried; the playback listener reads them through their trackers
    // and writes them through these holders.
    val triedLines = remember { mutableStateOf<Set<String>>(emptySet()) }
    val triedBackups = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Playback flags and recovery counters.
    val busyState = remember { mutableStateOf(true) }
    val startingState = remember { mutableStateOf(true) }
    // The title pill stays up while the screen is busy and no first frame has been drawn.
    val firstFrameState = remember { mutableStateOf(false) }
    val rebuildGuard = remember { mutableStateOf(false) }
    val softwareFallback = remember { mutableStateOf(false) }
    val vvdecFallback = remember { mutableStateOf(false) }
    val recoveryArmed = remember { mutableStateOf(false) }
    val isPlayingState = remember { mutableStateOf(false) }
    val pausedState = remember { mutableStateOf(false) }
    // True at first; the lifecycle observer updates it on every lifecycle event.
    val resumedState = remember { mutableStateOf(true) }
    val errorKindState = remember { mutableStateOf<Any?>(null) }
    val gateState = remember { mutableStateOf<GateResult?>(null) }
    // indexOfFirst sets -1 when the playing episode is not in the request's list.
    val episodeIndex = remember { mutableIntStateOf(0) }
    val refreshCount = remember { mutableIntStateOf(0) }
    val attemptCount = remember { mutableIntStateOf(0) }
    // Episode id and position of an episode being left; each new value starts a save in the effect
    // further down.
    val savedHistory = remember { mutableStateOf<Pair<String, Long>?>(null) }
    val warnedUrl = remember { mutableStateOf<String?>(null) }

    // Overlay, toast, speed and the seek preview.
    val panelState = remember { mutableStateOf(VisibilityMode.NONE) }
    // A counter rather than a flag, so each increment restarts the five-second hide timer even
    // while the controls are already shown.
    val interaction = remember { mutableIntStateOf(0) }
    val toastState = remember { mutableStateOf<String?>(null) }
    // Bumping the revision restarts the 2.5 s toast timer even when the same text is shown again.
    val toastRevision = remember { mutableIntStateOf(0) }
    val speedState = remember { mutableFloatStateOf(1.0f) }
    val seekDirection = remember { mutableIntStateOf(0) }
    val holdStart = remember { mutableLongStateOf(0L) }
    val previewPosition = remember { mutableLongStateOf(0L) }
    val previewDuration = remember { mutableLongStateOf(0L) }
    val lastStep = remember { mutableLongStateOf(0L) }
    val stepCount = remember { mutableIntStateOf(0) }
    val offsetLabel = remember { mutableStateOf("") }
    // While the seek preview is up, the sampler stops reading the player, so the tracker keeps its
    // last sampled position.
    val previewVisible = remember { mutableStateOf(false) }
    val exitHintVisible = remember { mutableStateOf(false) }

    // Comments drawer.
    val commentSort = remember { mutableStateOf("hot") }
    val drawerTab = remember { mutableStateOf("comments") }
    val commentsLoading = remember { mutableStateOf(false) }
    val commentsState = remember { mutableStateOf<List<Any?>>(emptyList()) }
    val reviewsState = remember { mutableStateOf<List<Any?>>(emptyList()) }
    val expandedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val repliesState = remember { mutableStateOf<Map<String, List<Any?>>>(emptyMap()) }
    val loadingReplies = remember { mutableStateOf<Set<String>>(emptySet()) }

    // These holders always give long-lived listeners and actions the latest value without
    // re-registering them on each recomposition.
    val resumedTracker = rememberUpdatedState(resumedState.value)
    val pausedTracker = rememberUpdatedState(pausedState.value)
    val gateTracker = rememberUpdatedState(gateState.value != null)
    // The listeners key recovery, warnings and the end of an episode by the playing episode id.
    val urlTracker = rememberUpdatedState(episodeState.value.orEmpty())
    val jsonTracker = rememberUpdatedState(jsonState.value)
    val episodeTracker = rememberUpdatedState(episodeState.value.orEmpty())
    val linesTracker = rememberUpdatedState(linesState.value)
    val lineTracker = rememberUpdatedState(lineState.value.orEmpty())
    val episodesTracker = rememberUpdatedState(request.episodes)
    val triedLinesTracker = rememberUpdatedState(triedLines.value)
    val triedBackupsTracker = rememberUpdatedState(triedBackups.value)
    val settingsTracker = rememberUpdatedState(settings)
    // Recomputed on each composition; the load effect also restarts when the decoder mode changes,
    // since that mode is one of its keys.
    val softwareOnly = settings.decoderMode == DecoderMode.FORCE_SOFTWARE
    // Null when the playing id is not among the request's episodes, and then the title carries no
    // episode number.
    val currentEpisode = request.episodes.firstOrNull { it.id == episodeState.value }
    val titleState = remember { mutableStateOf("") }
    // For example, title "A" with episode number 3 gives "A · 第 3 集", and a missing episode leaves
    // just "A".
    titleState.value = request.title + (if (currentEpisode != null) " · 第 ${currentEpisode.number} 集" else "")

    // Next episode: from the Next button, the episode panel, or the end of an episode with auto-next.
    val playEpisode: (String) -> Unit = { mediaId ->
        LayoutBridge.processQueue(
            request, false, recoveryState, linesState.value, tracker, tapDetector, episodeState, toastState, toastRevision,
            triggerState, isPlayingState, savedHistory, repository, context, playerState, errorKindState, lineState,
            shownUrlState, triedLines, triedBackups, gateState, jsonState, qualityState, panelState, positionState, pausedState, mediaId,
        )
    }
    // Wrapped so the listener always calls the latest version; with auto-next off, the end of an
    // episode starts nothing.
    val onEnded = rememberUpdatedState<(String) -> Unit> { nextId -> if (settingsTracker.value.isAutoNext) playEpisode(nextId) }

    // On any lifecycle event the observer recomputes resumedState and pauses the player below
    // RESUMED; it never resumes playback by itself.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumedState.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            val player = playerState.value
            if (!resumedState.value) player?.pause()
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Load: resolve the episode's stream (anime /play, drama ticket then play) and start it.
    LaunchedEffect(episodeState.value, lineState.value, reloadNonce.intValue, settings.decoderMode) {
        // Without an episode id nothing is resolved or started.
        val episodeId = episodeState.value ?: return@LaunchedEffect
        // A run with no trigger set, such as one started by a decoder mode change, is handled as
        // an automatic recovery.
        val trigger = triggerState.value ?: DownloadTrigger.AutoRecover
        val flags = LoadRequests.flagsForTrigger(trigger, positionState.longValue > 0L, false)
        // The loader shows and any previous gate dialog is cleared before the new resolve starts.
        busyState.value = true
        gateState.value = null
        val spec = try {
            withContext(Dispatchers.IO) {
                repository.resolvePlayback(request.mode, episodeId, lineState.value, flags.serverForceRefresh, if (flags.forceLocalReload) urlState.value else "")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other failure ends the load with a gate built by ErrorMapper with a fallback
            // message, and no player is created.
            busyState.value = false
            gateState.value = ErrorMapper.INSTANCE.toErrorResult(e, "播放地址获取失败")
            return@LaunchedEffect
        }
        // A 4K track this device cannot hardware-decode is swapped for a variant it can play.
        val json = HardwareCodecSupport.INSTANCE.selectVariant(spec)
        // What gets stored is the variant chosen by HardwareCodecSupport, not the raw spec.
        jsonState.value = json
        // optString yields an empty string when the spec has no url.
        urlState.value = json.optString("url").trim()
        qualityState.value = resolvedQualitiesOf(json)
        val lines = json.optJSONArray("lines")
        if (lines != null) {
            // Non-object entries are skipped and a blank name falls back to the id, so
            // {"id":"a","name":""} becomes a line named "a".
            linesState.value = (0 until lines.length()).mapNotNull { lines.optJSONObject(it) }
                .map { PlaybackLine(it.optString("id"), it.optString("name").ifBlank { it.optString("id") }) }
        } else {
            // The play response names no lines: the title detail lists them per episode.
            try { linesState.value = repository.playbackLines(request.mode, request.dramaId, episodeId) } catch (e: CancellationException) { throw e } catch (_: Throwable) {}
        }
        // Set to -1 when the episode is not in the request's list.
        episodeIndex.intValue = request.episodes.indexOfFirst { it.id == episodeId }
        // Software decoding is asked for when the settings force it or after the vvdec or software
        // fallback flag was set; an Android 12 or later check sits between the two flags.
        val player = LayoutBridge.createPlayer2(
            viewHolder, context, request, playerState, decoderState,
            softwareOnly || vvdecFallback.value, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S, softwareOnly || softwareFallback.value,
        )
        // The chosen speed carries over to each newly created player.
        player.setPlaybackParameters(androidx.media3.common.PlaybackParameters(speedState.floatValue))
        // startPlayback gets the resume position and the trackers, so the start honours the
        // current pause, resume and gate states.
        LayoutBridge.startPlayback(
            pending, tapDetector, scope, episodeIndex, busyState, startingState, firstFrameState, viewHolder, context, request,
            playerState, resumedTracker, pausedTracker, gateTracker, recoveryArmed, gateState, player, json, positionState.longValue,
        )
        // Cleared only after a successful start; a failed resolve leaves the trigger in place for
        // the next run.
        triggerState.value = null
    }

    // Listeners of the current player; removed when it is replaced.
    val player = playerState.value
    // Keyed by the player, so a new player gets fresh listeners and the old player's listeners are
    // removed on dispose.
    if (player != null) {
        DisposableEffect(player) {
            val playbackListener = PlaybackListener(
                player, pending, tapDetector, playerState, firstFrameState, startingState, busyState, urlTracker, shownUrlState,
                softwareOnly, jsonTracker, tracker, positionState, softwareFallback, rebuildGuard, vvdecFallback, toastState,
                toastRevision, viewHolder, context, request, decoderState, scope, episodeIndex, resumedTracker, pausedTracker,
                gateTracker, recoveryArmed, gateState, errorKindState, episodesTracker, onEnded, linesTracker, lineTracker,
                triedLinesTracker, repository, triedLines, linesState, lineState, jsonState, triedBackupsTracker, triedBackups,
                episodeState, shownUrlState, attemptCount, refreshCount, reloadNonce, isPlayingState, recoveryState, scope,
            )
            // The analytics listener watches the same player and writes the decoder name, quality,
            // warned url and toasts.
            val eventListener = PlayerEventListener(player, playerState, decoderState, urlTracker, warnedUrl, qualityState, toastState, toastRevision)
            player.addListener(playbackListener)
            player.addAnalyticsListener(eventListener)
            // Removal holds both listeners, so disposal detaches each of them from this player.
            val removal = PlayerListenerRemoval(player, eventListener, playbackListener)
            onDispose { removal.dispose() }
        }
    }

    // Leaving playback saves the watch position and releases the player.
    DisposableEffect(Unit) {
        // Built once for the whole screen with the effect scope and saveScope, so the exit save is
        // not cancelled with the composition.
        val task = StatsReportTask(this, saveScope, { busyState.value = it }, { startingState.value = it }, viewHolder, episodeTracker, playerState, request, repository)
        onDispose { task.dispose() }
    }
    // The episode left for another one is saved the same way.
    LaunchedEffect(savedHistory.value) {
        // Runs on saveScope so the save finishes even when the screen leaves meanwhile; a null
        // value saves nothing.
        val (episodeId, position) = savedHistory.value ?: return@LaunchedEffect
        saveScope.launch { reportStats(request, repository, episodeId, position) }
    }

    // Progress sampling: the seek preview, the progress report and the danmaku clock read it.
    LaunchedEffect(playerState.value) {
        // Restarts with each player, loops every 500 ms until the key changes or the screen
        // leaves, and reports the tracker's position, speed and playing state.
        val current = playerState.value ?: return@LaunchedEffect
        while (true) {
            if (!previewVisible.value) tracker.sample(current)
            repository.playbackTracker.report(request.dramaId, episodeState.value.orEmpty(), tracker.positionMs, speedState.floatValue, current.isPlaying)
            delay(500L)
        }
    }
    // Controls hide 5 s after the last interaction; panels stay until Back.
    LaunchedEffect(panelState.value, interaction.intValue) {
        // Only the controls hide by themselves; the other panels stay until Back changes
        // panelState.
        if (panelState.value == VisibilityMode.CONTROLS) {
            delay(5_000L)
            panelState.value = VisibilityMode.NONE
        }
    }
    LaunchedEffect(toastRevision.intValue) {
        // A blank or null toast starts no timer.
        if (toastState.value.isNullOrBlank()) return@LaunchedEffect
        delay(2_500L)
        toastState.value = null
    }
    LaunchedEffect(exitHintVisible.value) {
        if (exitHintVisible.value) {
            delay(2_000L)
            // The exit hint stays two seconds; a second Back within that time leaves playback.
            exitHintVisible.value = false
        }
    }
    // The comments drawer loads its first page when opened.
    LaunchedEffect(panelState.value == VisibilityMode.COMMENTS_DRAWER, commentSort.value) {
        // Keyed by whether the drawer is open and by sort, so reopening it or changing the sort
        // fetches page one again; a failed fetch keeps the previous list.
        if (panelState.value != VisibilityMode.COMMENTS_DRAWER) return@LaunchedEffect
        commentsLoading.value = true
        runCatching { repository.fetchComments(request.mode, request.dramaId, commentSort.value, "", 1) }
            .onSuccess { commentsState.value = it }
        // Reviews are fetched together with the comments whatever tab is shown.
        runCatching { repository.fetchReviews(request.mode, request.dramaId, "") }
            .onSuccess { reviewsState.value = it }
        commentsLoading.value = false
    }

    // Back closes a panel (a sub panel returns to the controls), then asks once more before leaving.
    BackHandler {
        // Order matters: a gate is dismissed first, then the controls close, other panels go back
        // to the controls, and only then does Back show the hint or exit.
        when {
            gateState.value != null -> gateState.value = null
            panelState.value == VisibilityMode.CONTROLS -> panelState.value = VisibilityMode.NONE
            panelState.value != VisibilityMode.NONE -> ControlsResetAction(interaction, panelState)()
            exitHintVisible.value -> onExit()
            else -> exitHintVisible.value = true
        }
    }

    // Episode panel: groups of the request's episodes and the group of the playing one.
    val episodeGroups = remember(request.episodes) {
        // Episodes are grouped by 50, so episode 51 falls in the second tab.
        @Suppress("UNCHECKED_CAST")
        EpisodeGrouper.INSTANCE.groupEpisodes(request.episodes, 50, false) as List<EpisodeGroup>
    }
    val groupIndex = remember { mutableIntStateOf(0) }
    val groupTabState = remember { mutableStateOf<Any?>(null) }
    val episodeFocus = remember { FocusRequester() }
    LaunchedEffect(episodeState.value) {
        // An episode found in no group falls back to the first group instead of -1.
        groupIndex.intValue = EpisodeGrouper.INSTANCE.indexOfEpisode(episodeGroups, episodeState.value.orEmpty()).coerceAtLeast(0)
    }
    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    LaunchedEffect(panelState.value) {
        // runCatching keeps a focus request made before the root is attached from throwing.
        if (panelState.value == VisibilityMode.NONE) runCatching { rootFocus.requestFocus() }
    }
    // The handler is rebuilt on every composition and shares the seek and preview holders with the
    // seek overlay.
    val keyHandler = KeyEventHandler(
        false, gateState, panelState, interaction, seekDirection, tapDetector, tracker, previewPosition, previewDuration,
        offsetLabel, holdStart, playerState, previewVisible, pausedState, lastStep, stepCount,
    )

    // focusable lets the root take focus, onKeyEvent ignores every key until a player exists, and
    // the focus properties depend on the gate state.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocus)
            .focusProperties(FocusLockModifier(false, gateState))
            .onKeyEvent { playerState.value != null && keyHandler(it) }
            .focusable(),
    ) {
        // player is the value read above, so the view and danmaku appear only once a player has
        // been created.
        if (player != null) {
            AndroidView(
                factory = PlayerViewFactory(viewHolder, playerState),
                modifier = Modifier.fillMaxSize(),
                update = PlayerViewAttacher(viewHolder, playerState),
                onRelease = PlayerViewDetacher(viewHolder),
            )
            // The danmaku overlay follows the playing episode and the current player.
            if (settings.danmaku.isEnabled) {
                TvDanmakuOverlay(repository.danmakuSource(request.mode), request.dramaId, episodeState.value.orEmpty(), player, settings.danmaku, Modifier.fillMaxSize())
            }
        }
        // The loader is hidden while a gate dialog is shown, even when the screen is still busy.
        AnimatedVisibility(busyState.value && gateState.value == null, Modifier.align(Alignment.Center), fadeIn(), fadeOut()) {
            TvCatLoadingStage(compact = true)
        }
        // Remembered once; it reads the seek holders, so it needs no rebuilding when they change.
        val seekOverlay = remember { AnimatedPlayerOverlay2(tracker, seekDirection, previewPosition, previewDuration, previewVisible) }
        AnimatedVisibility(previewVisible.value, Modifier.align(Alignment.Center), fadeIn(), fadeOut()) {
            with(seekOverlay) { showOverlay() }
        }
        // The title pill while an episode is loading; the info band with its tags over the controls.
        AnimatedVisibility(busyState.value && !firstFrameState.value, Modifier.align(Alignment.TopStart).padding(36.dp), fadeIn(), fadeOut()) {
            // Shown only while loading before the first frame; it reads titleState, which each
            // composition updates.
            PlayerTitleOverlay(titleState)(this)
        }
        AnimatedVisibility(panelState.value == VisibilityMode.CONTROLS, Modifier.align(Alignment.TopCenter), fadeIn(), fadeOut()) {
            PlaylistOverlayContent(request, currentEpisode, linesState.value, settings, lineState, qualityState, speedState, false, false)(this)
        }
        // The controls and the episode panel share this bottom overlay, which reads panelState to
        // choose what to draw.
        AnimatedVisibility(panelState.value == VisibilityMode.CONTROLS || panelState.value == VisibilityMode.EPISODES, Modifier.align(Alignment.BottomCenter)) {
            PlayerOverlayContent(
                panelState, gateState, playFocus, episodeGroups, groupIndex, episodeFocus, request, groupTabState, episodeState,
                false, recoveryState, linesState.value, tracker, tapDetector, toastState, toastRevision, triggerState, isPlayingState,
                savedHistory, repository, context, playerState, errorKindState, lineState, shownUrlState, triedLines, triedBackups,
                gateState, jsonState, qualityState, panelState, positionState, pausedState, true, true,
                isPlayingState, interaction, qualityState, speedState, settings, onSettingsChanged, onExit,
            )
        }
        // The quality choice goes to PlayerOptionSelected, the line choice to the lambda below and
        // the speed choice to VolumeChanged.
        AnimatedVisibility(panelState.value == VisibilityMode.QUALITY_LINE_SETTINGS, Modifier.align(Alignment.BottomCenter)) {
            QualityLinePanel(
                qualityState.value, linesState.value, lineState.value.orEmpty(), speedState.floatValue,
                PlayerOptionSelected(
                    request, repository, scope, gateState, toastRevision, context, panelState, gateState, softwareFallback, tracker,
                    qualityState, jsonTracker, positionState, playerState, jsonState, busyState, startingState, firstFrameState,
                    recoveryArmed, toastState, episodeIndex, interaction, pending, tapDetector, resumedTracker, pausedTracker,
                    gateTracker, viewHolder, settings.isAutoNext, speedState, jsonState, offsetLabel, urlState, interaction,
                ),
                { id ->
                    val line = linesState.value.firstOrNull { it.id == id }
                    // An id that matches no known line does nothing and leaves the panel open; a
                    // known one switches the line and then returns to the controls.
                    if (line != null) {
                        SwitchLineAction(
                            repository, request, line, tracker, playerState, jsonTracker, positionState, gateState, errorKindState,
                            refreshCount, attemptCount, triedLines, shownUrlState, triggerState, decoderState, episodeState, lineState,
                            toastState, toastRevision,
                        )()
                        ControlsResetAction(interaction, panelState)()
                    }
                },
                VolumeChanged(speedState, playerState),
            )
        }
        // The danmaku panel writes changes through onSettingsChanged and gets the interaction
        // counter and panelState.
        AnimatedVisibility(panelState.value == VisibilityMode.DANMAKU_SETTINGS, Modifier.align(Alignment.BottomCenter)) { AnimatedPlayerOverlay(settings, onSettingsChanged, interaction, panelState)(this) }
        AnimatedVisibility(
            panelState.value == VisibilityMode.COMMENTS_DRAWER,
            Modifier.align(Alignment.CenterEnd),
        ) {
            // The drawer gets the comment holders with scope and repository, so replies can be
            // fetched from inside it.
            PlayerPanelContent(
                drawerTab, commentSort, commentsLoading, commentsState, reviewsState, expandedState, repliesState, loadingReplies,
                scope, repository, request, commentSort, interaction, panelState,
            )(this)
        }
        // Shown while exitHintVisible is true; the timer above clears it.
        TvGateExitBackHintToast(exitHintVisible.value, Modifier.align(Alignment.TopCenter).padding(top = 36.dp))
        val toast = toastState.value
        // The toast sits below the exit hint so both can show at once.
        if (!toast.isNullOrBlank()) {
            Text(
                toast,
                color = Color.White,
                fontSize = 18.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 96.dp)
                    .background(Color(0xCC101522), RoundedCornerShape(999.dp)).padding(horizontal = 22.dp, vertical = 10.dp),
            )
        }
        val gate = gateState.value
        if (gate != null) {
            // Built on each composition while a gate is shown; the limiter, with the policy loaded
            // for anime, decides whether a retry may start.
            val manualRetry = TriggerManualRetryFunction(
                limiter, repository, request, jsonTracker, interaction, toastState, toastRevision, tracker, episodeState, gateTracker,
                positionState, playerState, lineState, refreshCount, attemptCount, gateState, softwareFallback, triggerState,
                rebuildGuard, pausedTracker, resumedTracker, reloadNonce,
            )
            // A 4K VIP gate replays the best variant this device can decode; a policy limit that
            // allows another channel leaves playback for it; everything else is a manual retry.
            val retry: () -> Unit = when (gate) {
                is GateResult.VipGate -> RetryPlaybackAction(
                    gate, manualRetry, qualityState, gateState, request, repository, scope, gateState, toastRevision, context,
                    panelState, softwareFallback, tracker, qualityState, jsonTracker, positionState, playerState, jsonState,
                    busyState, startingState, firstFrameState, triggerState, toastState, reloadNonce, interaction, pending, tapDetector,
                    resumedTracker, pausedTracker, gateTracker, viewHolder, settings.isAutoNext, speedState, jsonState, offsetLabel,
                )
                is GateResult.PolicyLimit -> PlaybackStartAction(
                    gate, onExit, limiter, repository, request, jsonTracker, interaction, toastState, toastRevision, tracker, episodeState,
                    gateTracker, positionState, playerState, lineState, refreshCount, attemptCount, gateState, softwareFallback,
                    triggerState, rebuildGuard, pausedTracker, resumedTracker, reloadNonce,
                )
                else -> manualRetry
            }
            // Login goes through PlayerSelectionAction with the gate, and the software retry
            // reports changed settings through onSettingsChanged before reloading.
            PlayerGateDialog(
                gate,
                onLogin = PlayerSelectionAction(onRequestLogin, gate, gateState),
                onRetry = retry,
                onSoftware = ForceSoftwareRetryAction(
                    onSettingsChanged, settings, tracker, playerState, jsonTracker, positionState, gateState, errorKindState,
                    refreshCount, attemptCount, jsonState, triggerState, reloadNonce,
                ),
                onExit = onExit,
            )
        }
    }
}
