/*
 * Click handler for the next-episode button. It records a user interaction, then acts on nextItem,
 * which was fixed when the handler was built. If an item is present, the whole playback context
 * and that item's mediaId go to LayoutBridge.processQueue. If not, only a status message is
 * posted. Apart from statusLabel and statusCounter in the empty case, the handler just carries the
 * state holders and never reads them itself.
 */
package app.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.playback.decoder.EpisodeRecoveryState
import app.tv.EpisodeItem
import app.tv.RapidTapDetector
import app.repo.ContentRepository
import androidx.compose.runtime.MutableLongState

class NextEpisodeClick(
    private val nextItem: EpisodeItem?,
    private val selectedIndex: MutableIntState,
    private val content: TvPlaybackLaunchRequest,
    private val restoredEpisode: Boolean,
    private val recovery: EpisodeRecoveryState,
    private val playlist: List<*>,
    private val progressTracker: TvProgressTracker,
    private val tapDetector: RapidTapDetector,
    private val currentMediaId: MutableState<*>,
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
) : () -> Unit {
    override fun invoke() {
        LayoutBridge.noteUserInteraction(selectedIndex)
        // nextItem is not looked up again at click time. A null here means no episode was found
        // when the button last composed.
        if (nextItem != null) {
            LayoutBridge.processQueue(
                content,
                restoredEpisode,
                recovery,
                playlist,
                progressTracker,
                tapDetector,
                currentMediaId,
                statusLabel,
                statusCounter,
                onChangeStartPosition,
                looping,
                historySaved,
                playerSource,
                context,
                episodePlayWhenReadyState,
                cdnErrorMediaId,
                cdnSwitchRequested,
                loadedMediaId,
                calendarCdnObserverId,
                calendarCdnObserverRefCount,
                windowFocus,
                item,
                viewportRef,
                audioFocus,
                idleSince,
                autoEpisodeState,
                nextItem.id,
            )
        } else {
            // Writes the message "no next episode available to play" through setLabelAndIndex,
            // which takes both statusLabel and statusCounter.
            LayoutBridge.setLabelAndIndex(statusLabel, statusCounter, "暂无下一集可播放剧集")
        }
    }
}
