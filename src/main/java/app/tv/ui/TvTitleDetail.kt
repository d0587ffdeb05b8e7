/*
 * Shows one title's detail page and turns episode clicks into player launch requests.
 * TitleDetailOverlay keeps most of its states keyed on series.contentId, so another title starts
 * from fresh detail, follow, sort and group states. One effect, keyed on the id and a retry count,
 * loads the detail plus the anime title or drama favourite; a second effect moves focus once the
 * detail arrives. Episodes are deduplicated by number, grouped by EpisodeGrouper, and the chosen
 * group is laid out 8 per row, with error, loading or empty items shown in place of the episodes.
 * dispatchLoad wraps a click's values in a TvPlaybackLaunchRequest for onLoad.
 */
package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.ContentRepository
import app.tv.ContentType
import app.tv.EpisodeGroup
import app.tv.EpisodeGrouper
import app.tv.EpisodeItem
import app.tv.ErrorMapper
import app.tv.GateResult
import kotlinx.coroutines.launch

/**
 * Title detail over the tabs: cover, summary and follow toggle, episode-group tabs with the sort
 * button, and the episodes 8 a row; an episode opens the player.
 */
@Composable
fun TitleDetailOverlay(
    contentType: ContentType,
    series: TvPosterCardModel,
    repository: ContentRepository,
    onLaunch: (TvPlaybackLaunchRequest) -> Unit,
    onError: (GateResult) -> Unit,
    onDismiss: () -> Unit,
    focusRequester: FocusRequester?,
) {
    // Keyed on contentId, these states are recreated when the overlay shows another title, so no
    // detail, error or follow flag carries over.
    val detail = remember(series.contentId) { mutableStateOf<app.anime.ShowDetail?>(null) }
    val error = remember(series.contentId) { mutableStateOf<String?>(null) }
    // Second key of the load effect, so any change of this count reruns the load; the error card's
    // retry action receives it.
    val retry = remember(series.contentId) { mutableIntStateOf(0) }
    val animeTitle = remember(series.contentId) { mutableStateOf<app.anime.AnimeTitle?>(null) }
    val followStates = remember(series.contentId) { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // The session's toggle for this id wins over the card's favorite flag; with no entry yet, the
    // card's flag is shown.
    val followed = followStates.value[series.contentId] ?: series.favorite
    val descending = remember(series.contentId) { mutableStateOf(false) }
    // Index into groups; it is clamped when read below, so it can outlive a shrink in the group
    // count.
    val groupIndex = remember(series.contentId) { mutableIntStateOf(0) }
    // Not keyed on the id, so it lasts across titles for as long as the overlay stays composed;
    // the same state is passed twice to the episode rows.
    val loginPrompted = remember { mutableStateOf(false) }
    // A requester from the caller is used as-is; otherwise one is remembered here, and either way
    // it is attached to the follow button.
    val firstFocus = focusRequester ?: remember { FocusRequester() }
    val groupFocus = remember { FocusRequester() }
    val sortFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Runs on entry, on a new contentId and on each retry change; a running load is cancelled when
    // a key changes.
    LaunchedEffect(series.contentId, retry.intValue) {
        try {
            // A null detail is turned into an exception so it takes the same error path as a
            // failed request.
            detail.value = repository.fetchDramaDetail(contentType, series.contentId) ?: throw IllegalStateException("no detail")
            // An anime title's follow button starts from its favourite flag; its groups and resume come from its detail.
            // A drama's starts from the session's toggle, its pages having no flag.
            if (contentType == ContentType.ANIME) repository.animeTitle(series.contentId)?.let {
                // A new map (old + pair) is assigned rather than mutating the old one, so the
                // state sees a changed value and the follow label recomposes.
                followStates.value = followStates.value + (series.contentId to it.favorite)
                animeTitle.value = it
            } else repository.dramaFavorite(series.contentId)?.let { followStates.value = followStates.value + (series.contentId to it) }
            // Clears an earlier error after a successful retry, so the error item gives way to the
            // episodes.
            error.value = null
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation from a key change or the overlay leaving is rethrown, so it is never
            // shown as a load error.
            throw e
        } catch (e: Exception) {
            // Only a ToastOrInline result supplies the inline message; any other result falls back
            // to the fixed text. Every result is still passed to onError.
            val gate = ErrorMapper.INSTANCE.toErrorResult(e, "详情加载失败")
            error.value = (gate as? GateResult.ToastOrInline)?.message ?: "详情加载失败，请稍后重试"
            onError(gate)
        }
    }
    // Keyed on the detail value, so focus moves once per loaded detail rather than on every
    // recomposition.
    LaunchedEffect(detail.value) {
        // Into the episode-group tabs once there are episodes, else (or when the tabs refuse it,
        // as the lazy row's first pill does on its first frames) onto the follow button.
        if (detail.value != null) runCatching { if (detail.value?.episodes.isNullOrEmpty() || !groupFocus.requestFocus()) firstFocus.requestFocus() }
    }
    // Null until the detail loads; the header then falls back to the poster card's cover, title
    // and summary.
    val show = detail.value?.show
    // Rebuilt only when a new detail object arrives. distinctBy keeps the first occurrence:
    // numbers 1, 1, 2 from two lines become items 1 and 2.
    val episodes = remember(detail.value) {
        // A drama lists an episode once per line: the grid shows each number once (its lines are the player's).
        detail.value?.episodes.orEmpty().distinctBy { (it as app.anime.Episode).number }.map {
            val e = it as app.anime.Episode
            EpisodeItem(e.id, e.number, e.displayTitle, false, e.available)
        }
    }
    @Suppress("UNCHECKED_CAST")
    val groups = remember(episodes, descending.value, animeTitle.value) {
        // Group size is the anime title's episodeGroupSize, else 50; a drama never sets
        // animeTitle, so it always uses 50. Regrouping runs when the episodes, the sort order or
        // the anime title change.
        EpisodeGrouper.INSTANCE.groupEpisodes(episodes, animeTitle.value?.episodeGroupSize ?: 50, descending.value) as List<EpisodeGroup>
    }
    // Clamps the index to the last group, and to 0 when there are none. For example, index 4 with
    // 3 groups reads groups[2], and with 0 groups getOrNull(0) yields null.
    val group = groups.getOrNull(groupIndex.intValue.coerceAtMost((groups.size - 1).coerceAtLeast(0)))
    Box(
        Modifier.fillMaxSize().background(TvColors.overlayBackground).padding(horizontal = 48.dp, vertical = 28.dp),
    ) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            item(key = "head") {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // The header shows at once from the poster card and switches to the loaded
                    // show's values when they arrive.
                    TvPosterImage(show?.coverUrl ?: series.coverUrl, repository.config, Modifier.width(180.dp).height(250.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.weight(1f)) {
                        Text(show?.title ?: series.title, color = TvColors.textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                        if (series.subtitle.isNotEmpty()) Text(series.subtitle, color = TvColors.textMuted, fontSize = 17.sp)
                        Text(
                            show?.summary ?: series.summary, color = TvColors.textSecondary, fontSize = 17.sp,
                            maxLines = 4, overflow = TextOverflow.Ellipsis,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            TvActionButton(
                                if (followed) "★ 已追番" else "☆ 追番收藏",
                                LaunchLoginRequest(scope, contentType, repository, series, followed, followStates) { onError(it as GateResult) },
                                modifier = Modifier.focusRequester(firstFocus))
                            TvActionButton("返回", onDismiss)
                        }
                    }
                }
            }
            val message = error.value
            // An error is checked first, so its item replaces the page content even if a detail is
            // held. Loading shows only while there is neither an error nor a detail.
            if (message != null) {
                item(key = "error") {
                    TvEmptyOrErrorCard("详情加载失败", message, "重试", app.tv.cinema.RetryCounterIncrementer(retry), secondaryLabel = "返回", onSecondary = onDismiss)
                }
            } else if (detail.value == null) {
                item(key = "loading") { TvCatLoadingStage(compact = true, modifier = Modifier.height(260.dp)) }
            } else if (group != null) {
                item(key = "groups") {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(4.dp)) {
                        items(groups.size, { GroupKeyFactory.formatGroupKey(it, groups[it]) }, NullKeyLambda(groups)::itemKey) { index ->
                            EpisodeGroupTabContent(groups, groupIndex.intValue, groupIndex, groupFocus).renderItem(this, index)
                        }
                        item { SortButtonItem(descending, sortFocus).renderSortButton(this) }
                    }
                }
                @Suppress("UNCHECKED_CAST")
                val rows = (group.items as List<EpisodeItem>).chunked(8)
                @Suppress("UNCHECKED_CAST")
                items(rows.size, EpisodeIndexedMapper(EpisodeRowKeyFactory::formatRowKey, rows)::mapEpisode as (Int) -> Any, EpisodeNullKeyLambda(rows)::episodeKey) { rowIndex ->
                    ItemsRowContent(
                        rows, rows, animeTitle.value?.progress?.episodeId.orEmpty(), animeTitle.value?.progress?.positionMs ?: 0L, { onLaunch(it as TvPlaybackLaunchRequest) }, contentType,
                        series.copy(favorite = followed), episodes, 0, loginPrompted, loginPrompted,
                    ).invoke(this, rowIndex)
                }
            } else {
                // Reached when the detail loaded but grouping gave no group, for example when the
                // episode list is empty.
                item(key = "empty") { Text("暂无可播放的剧集", color = TvColors.textMuted, fontSize = 18.sp) }
            }
        }
    }
}

// An episode card's click: hands the player a launch request for this title's episode list.
internal fun dispatchLoad(
    onLoad: (Any?) -> Unit, contentType: ContentType, series: TvPosterCardModel, episodes: List<EpisodeItem>, startIndex: Int,
    firstLoggedInState: MutableState<Boolean>, secondLoggedInState: MutableState<Boolean>, episodeId: String, continueMs: Long,
) {
    // Built at each call, so the request carries the episode list, start index and resume values
    // current at that click.
    onLoad(TvPlaybackLaunchRequest(contentType, series.contentId, series.title, episodes, startIndex, episodeId, continueMs))
}
