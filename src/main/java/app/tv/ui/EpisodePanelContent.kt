/*
 * Draws the episode panel as a rounded, bordered column with two rows: a top row of group tabs
 * beside a hint showing the series' total episode count, and a lower row listing the episodes of
 * the selected group. The selected group comes from
 * LayoutBridge.getRetryCount(selectedGroupIndex). If that index has no group, the episode row is
 * empty rather than failing. On entering composition it requests focus on a local requester that
 * is also handed to EpisodeListContent. All playback, CDN and focus state is passed through
 * unchanged to EpisodeListContent, which builds the episode items.
 */
package app.tv.ui

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.playback.decoder.EpisodeRecoveryState
import app.tv.EpisodeGroup
import app.tv.RapidTapDetector
import app.repo.ContentRepository
import androidx.compose.runtime.MutableLongState

@Composable
fun AnimatedVisibilityScope.renderContent(
    groups: List<EpisodeGroup>,
    selectedGroupIndex: MutableIntState,
    panelFocusRequester: FocusRequester,
    content: TvPlaybackLaunchRequest,
    groupTabState: MutableState<*>,
    currentMediaId: MutableState<*>,
    restoredEpisode: Boolean,
    recovery: EpisodeRecoveryState,
    playlist: List<*>,
    progressTracker: TvProgressTracker,
    tapDetector: RapidTapDetector,
    statusLabel: MutableState<*>,
    statusCounter: MutableIntState,
    onChangeStartPosition: MutableState<*>,
    looping: MutableState<*>,
    historySaved: MutableState<*>,
    playerSource: ContentRepository,
    context: Context,
    episodePlayWhenReadyState: MutableState<*>,
    cdnErrorMediaId: MutableState<*>,
    cdnSwitchRequested: MutableState<*>,
    loadedMediaId: MutableState<*>,
    calendarCdnObserverId: MutableState<*>,
    calendarCdnObserverRefCount: MutableState<*>,
    windowFocus: MutableState<*>,
    item: MutableState<*>,
    viewportRef: MutableState<*>,
    audioFocus: MutableState<*>,
    idleSince: MutableLongState,
    autoEpisodeState: MutableState<*>,
    episodeRowState: MutableState<*>,
) {
    // remember keeps one FocusRequester across recompositions, so the requester given to
    // EpisodeListContent is the same one the effect below asks for focus.
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, this runs once when the panel enters composition, not on every recomposition.
    // requestFocus can throw when no focusable node is attached to the requester yet, and
    // runCatching turns that into a failure result.
    LaunchedEffect(Unit) {
        // Focus the episode row; fall back to the panel's requester if that fails
        if (runCatching { focusRequester.requestFocus() }.isFailure) {
            // The fallback keeps focus inside the panel when the episode row could not take it.
            panelFocusRequester.requestFocus()
        }
    }

    // getOrNull returns null for a negative index or one past the end. For example, with 3 groups
    // and an index of 5, group is null and renderItems becomes an empty list.
    val group = groups.getOrNull(LayoutBridge.getRetryCount(selectedGroupIndex))
    val renderItems = group?.items ?: emptyList<Any?>()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(TvColors.panelBackground)
            .border(1.5.dp, TvColors.panelBorder, RoundedCornerShape(20.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the tab row only the width left after the hint text, so the text
            // stays fully visible at the right end.
            LazyRow(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = GroupTabsContent(groups, selectedGroupIndex, groupTabState),
            )
            // The count uses content.episodes, so it shows the whole series' total and not the
            // size of the selected group. The text reads "N episodes in total · press back to
            // collapse".
            Text(
                text = "共 ${content.episodes.size} 集 · 按返回键收起",
                color = TvColors.hintText,
                fontSize = 16.sp,
            )
        }
        // Only the selected group's items are listed here. The same focusRequester the launch
        // effect targets goes into EpisodeListContent.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            content = EpisodeListContent(
                renderItems,
                panelFocusRequester,
                focusRequester,
                currentMediaId,
                content,
                restoredEpisode,
                recovery,
                playlist,
                progressTracker,
                tapDetector,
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
                episodeRowState,
            ),
        )
    }
}
