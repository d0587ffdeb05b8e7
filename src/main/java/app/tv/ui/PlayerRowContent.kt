/*
 * Adds the TV player's control row to a lazy list, in the order of the item calls: play/pause,
 * next episode, episode list, quality and line, speed and decoder, then two optional entries and a
 * fixed exit button. It keeps no state of its own. Every MutableState holder, the controller and
 * the callbacks come from the caller and are passed on to the item composables, so entries that
 * get the same holder, such as isPlaying, panelState or pageIndex, read and write one shared
 * value.
 */
package app.tv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import app.playback.decoder.EpisodeRecoveryState
import androidx.media3.exoplayer.ExoPlayer
import app.anime.PlaybackLine
import app.repo.ContentRepository
import app.tv.RapidTapDetector
import app.tv.UserSettings
import android.content.Context

fun LazyListScope.renderRow(
    showDanmakuSettings: Boolean,
    showComments: Boolean,
    playFocus: FocusRequester,
    isPlaying: MutableState<ExoPlayer?>,
    playerOptions: MutableState<Boolean>,
    playButtonState: MutableState<Boolean>,
    pageIndex: MutableIntState,
    playerSource: TvPlaybackLaunchRequest,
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
    panelState: MutableState<VisibilityMode>,
    lineState: MutableState<TvResolvedQualities?>,
    playbackSpeed: MutableFloatState,
    decoderSettings: UserSettings,
    onDecoderChanged: (UserSettings) -> Unit,
    onExit: () -> Unit
) {
    // playFocus goes only to this entry, and the overlay requests it whenever the episode panel is
    // closed and no gate result is pending.
    item { PlayPauseItem(playFocus, isPlaying, playerOptions, playButtonState, pageIndex).renderItem(this) }
    item {
        // Arguments are positional, so this order must match NextEpisodeItem's parameter list
        // exactly; swapping two holders of the same MutableState<Any?> type still compiles but
        // would mix up their values.
        NextEpisodeItem(
            playerSource, episodeSelection, pageIndex, hasNextEpisode, episodeRecovery, episodes, info,
            userSettings, episodeState, episodeProgress, loadingState, errorState, retryState, controller, context,
            isPlaying, resumeState, qualityState, subtitleState, audioTrackState, aspectRatioState, skipIntroState,
            skipOutroState, volumeState, brightnessState, positionState, playerOptions
        ).renderItem(this)
    }
    // Entries that receive panelState can change which panel the overlay shows; the overlay shows
    // the episode panel while it equals PlayerPanel.EPISODES.
    item { EpisodeListItem(playerSource, pageIndex, panelState) }
    item { QualityLineItem(episodes, lineState, qualityState, pageIndex, panelState) }
    item { SpeedItem(isPlaying, playbackSpeed, pageIndex) }
    item { DecoderItem(decoderSettings, onDecoderChanged, pageIndex) }
    // When a flag is false its entry is not added at all, so later entries, including the exit
    // button, move to lower indices in the row.
    if (showDanmakuSettings) item { DanmakuSettingsItem(pageIndex, panelState) }
    if (showComments) item { CommentsItem(pageIndex, panelState) }
    // The exit button is always the last entry of the row
    item {
        // remember keeps one NoteInteractionRef on pageIndex across recompositions
        // instead of creating a new function object each time.
        TvActionButton(
            text = "退出播放",
            onClick = onExit,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            onFocused = remember { NoteInteractionRef(pageIndex) }
        )
    }
}
