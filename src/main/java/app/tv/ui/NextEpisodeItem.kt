/*
 * Renders the next-episode button inside a lazy row item. On each composition it resolves an
 * episode from content.episodes using the value read from currentMediaId. It then builds a
 * NextEpisodeClick that carries that episode and every piece of playback state it needs. The
 * button's behaviour always matches the episode found in the latest composition.
 */
package app.tv.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import app.playback.decoder.EpisodeRecoveryState
import app.tv.RapidTapDetector
import app.repo.ContentRepository
import androidx.compose.runtime.MutableLongState

class NextEpisodeItem(
    private val content: TvPlaybackLaunchRequest,
    private val currentMediaId: MutableState<*>,
    private val selectedIndex: MutableIntState,
    private val restoredEpisode: Boolean,
    private val recovery: EpisodeRecoveryState,
    private val playlist: List<*>,
    private val progressTracker: TvProgressTracker,
    private val tapDetector: RapidTapDetector,
    private val statusLabel: MutableState<*>,
    private val statusCounter: MutableIntState,
    private val onChangeStartPosition: MutableState<*>,
    private val looping: MutableState<*>,
    private val historySaved: MutableState<*>,
    private val playerSource: ContentRepository,
    private val context: Context,
    private val episodePlayWhenReadyState: MutableState<*>,
    private val cdnErrorMediaId: MutableState<*>,
    private val cdnSwitchRequested: MutableState<*>,
    private val loadedMediaId: MutableState<*>,
    private val calendarCdnObserverId: MutableState<*>,
    private val calendarCdnObserverRefCount: MutableState<*>,
    private val windowFocus: MutableState<*>,
    private val item: MutableState<*>,
    private val viewportRef: MutableState<*>,
    private val audioFocus: MutableState<*>,
    private val idleSince: MutableLongState,
    private val autoEpisodeState: MutableState<*>,
) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        // The lookup reads currentMediaId during composition, so a change to that state recomposes
        // this item and re-resolves the episode. A null result means no next episode is available.
        val episode = LayoutBridge.findItem(content.episodes, LayoutBridge.readNote(currentMediaId))
        // The button stays enabled without a next episode, so a click can say that none is left.
        val contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
        // The handler is not remembered. It is rebuilt on every recomposition so that it always
        // holds the episode resolved just above, never an older one.
        val onClick = NextEpisodeClick(
            nextItem = episode,
            selectedIndex = selectedIndex,
            content = content,
            restoredEpisode = restoredEpisode,
            recovery = recovery,
            playlist = playlist,
            progressTracker = progressTracker,
            tapDetector = tapDetector,
            currentMediaId = currentMediaId,
            statusLabel = statusLabel,
            statusCounter = statusCounter,
            onChangeStartPosition = onChangeStartPosition,
            looping = looping,
            historySaved = historySaved,
            playerSource = playerSource,
            context = context,
            episodePlayWhenReadyState = episodePlayWhenReadyState,
            cdnErrorMediaId = cdnErrorMediaId,
            cdnSwitchRequested = cdnSwitchRequested,
            loadedMediaId = loadedMediaId,
            calendarCdnObserverId = calendarCdnObserverId,
            calendarCdnObserverRefCount = calendarCdnObserverRefCount,
            windowFocus = windowFocus,
            item = item,
            viewportRef = viewportRef,
            audioFocus = audioFocus,
            idleSince = idleSince,
            autoEpisodeState = autoEpisodeState,
        )
        // Unlike the click handler, this is remembered without keys. It is created once for the
        // item's lifetime and keeps the first selectedIndex.
        val userInteractionRef = remember { NextEpisodeInteractionRef(selectedIndex) }
        // requester is null, so no outside FocusRequester is attached to this button.
        TvActionButton(
            text = "下一集",
            onClick = onClick,
            contentPadding = contentPadding,
            onFocused = userInteractionRef,
        )
    }
}
