/*
 * Draws the TV player overlay: a column on a vertical gradient, with an animated episode panel
 * above a rounded control card that holds an info header and the horizontal control row. Nearly
 * every parameter is a state holder or callback passed unchanged to EpisodePanel or renderRow, so
 * the overlay and its children share one set of playback state. panelState decides whether the
 * episode panel is visible, and together with gateState it decides when focus returns to the play
 * control. The function extends AnimatedVisibilityScope, so it can only be called inside an
 * AnimatedVisibility content block.
 */
package app.tv.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.playback.decoder.EpisodeRecoveryState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer
import app.anime.PlaybackLine
import app.repo.ContentRepository
import app.tv.EpisodeGroup
import app.tv.RapidTapDetector
import app.tv.GateResult
import app.tv.UserSettings
import android.content.Context

@Composable
fun AnimatedVisibilityScope.PlayerOverlayContent(
    panelState: MutableState<VisibilityMode>,
    gateState: MutableState<GateResult?>,
    playFocus: FocusRequester,
    panelEpisodes: List<EpisodeGroup>,
    selectedEpisodeIndex: MutableIntState,
    episodeFocus: FocusRequester,
    playerSource: TvPlaybackLaunchRequest,
    panelSelection: MutableState<*>,
    episodeSelection: MutableState<String?>,
    hasNextEpisode: Boolean,
    episodeRecovery: EpisodeRecoveryState,
    episodes: List<PlaybackLine>,
    info: TvProgressTracker,
    userSettings: RapidTapDetector,
    episodeState: MutableState<String?>,
    episodeProgress: MutableIntState,
    loadingState: MutableState<*>,
    errorState: MutableState<*>,
    retryState: MutableState<*>,
    controller: ContentRepository,
    context: Context,
    isPlaying: MutableState<ExoPlayer?>,
    resumeState: MutableState<*>,
    qualityState: MutableState<String?>,
    subtitleState: MutableState<*>,
    audioTrackState: MutableState<*>,
    aspectRatioState: MutableState<*>,
    skipIntroState: MutableState<*>,
    skipOutroState: MutableState<*>,
    volumeState: MutableState<*>,
    brightnessState: MutableState<*>,
    positionState: MutableLongState,
    playerOptions: MutableState<Boolean>,
    showDanmakuSettings: Boolean,
    showComments: Boolean,
    playButtonState: MutableState<Boolean>,
    pageIndex: MutableIntState,
    lineState: MutableState<TvResolvedQualities?>,
    playbackSpeed: MutableFloatState,
    decoderSettings: UserSettings,
    onDecoderChanged: (UserSettings) -> Unit,
    onExit: () -> Unit
) {
    // Move focus back to the controls whenever the panel or the gate changes
    LaunchedEffect(panelState.value, gateState.value) {
        // Both values are effect keys, so the block reruns after each change. While the episode
        // panel is open, focus is left where the panel puts it, and while a gate result is set
        // nothing is requested. For example, closing the panel with gateState null moves focus to
        // playFocus, once the control row has laid out its items (they are not there on the first frame).
        if (panelState.value != VisibilityMode.EPISODES && gateState.value == null) {
            app.tv.cinema.DelayedFocusCoroutine(playFocus)
        }
    }

    // The gradient runs from transparent at the top to a dark tint at the bottom, so the controls
    // stay legible while the video fades in behind the upper part.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB804060B))))
            .padding(horizontal = TvDimens.screenPaddingHorizontal, vertical = TvDimens.screenPaddingVertical),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // slideInVertically passes the panel's full height to the lambda, so it/2 starts the panel
        // half its height lower. For a 400 px panel that is 200 px, sliding up and fading in over
        // 180 ms. Exit reverses this in a shorter 140 ms.
        AnimatedVisibility(
            visible = panelState.value == VisibilityMode.EPISODES,
            enter = slideInVertically(tween(180)) { it / 2 } + fadeIn(tween(180)),
            exit = slideOutVertically(tween(140)) { it / 2 } + fadeOut(tween(140))
        ) {
            // EpisodePanel is composed only while this AnimatedVisibility is visible or animating
            // out. It also gets panelState, and its positional arguments must follow
            // EpisodePanel's parameter order.
            renderContent(
                panelEpisodes, selectedEpisodeIndex, episodeFocus, playerSource, panelSelection, episodeSelection,
                hasNextEpisode, episodeRecovery, episodes, info, userSettings, episodeState, episodeProgress,
                loadingState, errorState, retryState, controller, context, isPlaying, resumeState, qualityState,
                subtitleState, audioTrackState, aspectRatioState, skipIntroState, skipOutroState, volumeState,
                brightnessState, positionState, playerOptions, panelState
            )
        }

        // The control card is always shown. The outer spacedBy(12.dp) keeps it 12 dp below the
        // episode panel when that panel is visible.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(TvColors.panelBrush)
                .border(1.5.dp, TvColors.panelBorder, RoundedCornerShape(20.dp))
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            PlayerInfoHeader(info)
            // 播放控制行
            LazyRow(
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Named arguments make the order here independent of renderRow's parameter list.
                // Inside LazyRow's scope, renderRow adds one lazy item per control, sharing the
                // same panelState that drives the AnimatedVisibility above.
                renderRow(
                    showDanmakuSettings = showDanmakuSettings,
                    showComments = showComments,
                    playFocus = playFocus,
                    isPlaying = isPlaying,
                    playerOptions = playerOptions,
                    playButtonState = playButtonState,
                    pageIndex = pageIndex,
                    playerSource = playerSource,
                    episodeSelection = episodeSelection,
                    hasNextEpisode = hasNextEpisode,
                    episodeRecovery = episodeRecovery,
                    episodes = episodes,
                    info = info,
                    userSettings = userSettings,
                    episodeState = episodeState,
                    episodeProgress = episodeProgress,
                    loadingState = loadingState,
                    errorState = errorState,
                    retryState = retryState,
                    controller = controller,
                    context = context,
                    resumeState = resumeState,
                    qualityState = qualityState,
                    subtitleState = subtitleState,
                    audioTrackState = audioTrackState,
                    aspectRatioState = aspectRatioState,
                    skipIntroState = skipIntroState,
                    skipOutroState = skipOutroState,
                    volumeState = volumeState,
                    brightnessState = brightnessState,
                    positionState = positionState,
                    panelState = panelState,
                    lineState = lineState,
                    playbackSpeed = playbackSpeed,
                    decoderSettings = decoderSettings,
                    onDecoderChanged = onDecoderChanged,
                    onExit = onExit
                )
            }
        }
    }
}
