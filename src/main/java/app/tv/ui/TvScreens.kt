/*
 * Drives the paged poster screens. TvPagedList holds one list's Compose state, loadNext and reset
 * move it between pages, and loadShowPage and toCards turn repository pages into cards. Each
 * screen remembers its own list keyed on its inputs and starts page 1 from a LaunchedEffect only
 * while page is 0. Each screen also hands out a loadMore lambda that launches loadNext in its own
 * scope. TvPosterGrid picks an error, skeleton, empty or grid view from the list state, while the
 * home view shows a featured card above titled rows.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ContentType
import app.tv.ErrorMapper
import app.tv.GateResult
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What a paged list holds: the cards so far, whether more pages exist, and the load state. */
class TvPagedList {
    /**
     * Cards loaded so far. Page 1 replaces them and later pages are appended.
     */
    val items = mutableStateOf<List<TvPosterCardModel>>(emptyList())
    /**
     * Last page loaded successfully, 0 before any load; the next request is always this plus one.
     */
    val page = mutableIntStateOf(0)
    /**
     * Starts true so the first load is not blocked. Each page's result sets it, and reset restores
     * it.
     */
    val hasMore = mutableStateOf(true)
    /**
     * Keeps loadNext from running two loads at once. The grid also reads it to show the skeleton
     * or the spinner.
     */
    val loading = mutableStateOf(false)
    /**
     * Message of a failed first page. The grid shows it as a retry card only while there are no
     * cards.
     */
    val error = mutableStateOf<String?>(null)
    /**
     * Set when a later page fails. The loaded cards stay on screen, and the trailing spinner
     * becomes a retry button.
     */
    val moreError = mutableStateOf(false)
}

/** Loads the next page (page 1 after a reset) into [list]; a failure is reported and kept for retry. */
suspend fun TvPagedList.loadNext(
    onError: (GateResult) -> Unit,
    load: suspend (page: Int) -> Pair<List<TvPosterCardModel>, Boolean>,
) {
    // Drops a call made while a load is running or after the last page. Repeated focus events or
    // effects therefore cannot fetch one page twice or read past the end.
    if (loading.value || !hasMore.value) return
    loading.value = true
    // page only advances after a successful load, so a failure retries the same page: if page 2
    // fails, the next call asks for page 2 again.
    val next = page.intValue + 1
    try {
        val (cards, more) = load(next)
        // Page 1 replaces the list, which is why reset followed by loadNext acts as a refresh
        // rather than an append.
        items.value = if (next == 1) cards else items.value + cards
        page.intValue = next
        hasMore.value = more
        error.value = null
        moreError.value = false
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the ToastOrInline variant carries a message for the error card; any other variant
        // falls back to the default text. The caller's onError receives the gate in every case.
        val gate = ErrorMapper.INSTANCE.toErrorResult(e, "加载失败，请稍后重试")
        // A first-page failure becomes the full-screen retry card's text. A later-page failure
        // only sets moreError and leaves the loaded cards alone.
        if (next == 1) error.value = (gate as? GateResult.ToastOrInline)?.message ?: "加载失败，请稍后重试"
        else moreError.value = true
        onError(gate)
    } finally {
        // Cleared in finally, so a failure or cancellation never leaves the list refusing every
        // later load.
        loading.value = false
    }
}

/**
 * Returns the list to its state before any load. page 0 makes the screens' LaunchedEffect guard
 * treat it as fresh, and hasMore true lets the next load through.
 */
fun TvPagedList.reset() {
    items.value = emptyList()
    page.intValue = 0
    hasMore.value = true
    error.value = null
    moreError.value = false
}

/** One page of a channel's titles under [tag] ("" for the channel's front page: its home feed). */
suspend fun loadShowPage(repo: ContentRepository, type: ContentType, tag: String, page: Int): Pair<List<TvPosterCardModel>, Boolean> =
    toCards(if (tag.isEmpty()) repo.fetchHomePage(type, page) else repo.fetchDramaPage(type, tag, page))

/** The cards of a page and whether another follows; a missing page is a failure. */
fun toCards(result: app.anime.ShowPage?): Pair<List<TvPosterCardModel>, Boolean> {
    // A null page throws here, and loadNext reports it like any other failure instead of reading
    // it as an empty, finished list.
    if (result == null) throw IllegalStateException("empty page")
    // Each item is cast to Show. An item of another type throws here, and loadNext also reports
    // that as a load failure.
    return result.items.map { TvPosterCardModel.from(it as app.anime.Show) } to result.hasMore
}

/**
 * Grid of poster cards, 6 a row, that loads the next page when the focus nears its end, with the
 * loading card, the retry card of a failed first page and the retry button of a failed next page.
 */
@Composable
fun TvPosterGrid(
    list: TvPagedList,
    repo: ContentRepository,
    onSelectTitle: (TvPosterCardModel) -> Unit,
    onLoadMore: () -> Unit,
    focusTarget: FocusRequester?,
    emptyText: String = "这里还没有内容",
    header: (@Composable () -> Unit)? = null,
) {
    // Both values are read from state, so a change to either recomposes this grid and picks the
    // branch again.
    val error = list.error.value
    val items = list.items.value
    Column(Modifier.fillMaxSize()) {
        header?.invoke()
        // Branch order matters. An error with no cards wins over loading, so a failed first page
        // shows a retry card instead of a skeleton. Once any cards exist, the grid always shows,
        // and later failures surface only through moreError.
        when {
            error != null && items.isEmpty() -> TvEmptyOrErrorCard(
                title = "加载失败", message = error, primaryLabel = "重试", onPrimary = onLoadMore,
                focusRequester = focusTarget,
            )
            // The skeleton appears only while the list is empty and loading, that is, during the
            // first page.
            items.isEmpty() && list.loading.value -> TvSkeletonGrid()
            // Refresh resets before loading, so the request goes out as page 1 with hasMore true
            // again. Without the reset, loadNext would ignore a list that had reached its end.
            items.isEmpty() -> TvEmptyOrErrorCard(
                title = emptyText, message = "换个分类或稍后再来看看", primaryLabel = "刷新", onPrimary = { list.reset(); onLoadMore() },
                focusRequester = focusTarget,
            )
            else -> {
                val gridState = rememberLazyGridState()
                // Remembered per list, so a new list starts from 0. The same counter goes to both
                // GridScrollEffect and the retry action.
                val lastItemCount = remember(list) { mutableIntStateOf(0) }
                val scope = rememberCoroutineScope()
                // Six fixed columns mean the last row holds the final six indices; the focus check
                // below uses that same 6.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(6),
                    state = gridState,
                    contentPadding = PaddingValues(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    @Suppress("UNCHECKED_CAST")
                    items(items.size, GridItemKey(GridCardKeyFormatter as (Int, Any?) -> Any, items), contentType = GridItemContentType(items)) { index ->
                        val item = items[index]
                        // Only the first card gets focusTarget, so outside code can move focus
                        // into the grid at its start.
                        TvPosterCard(
                            item = item, config = repo.config, withCaption = true, position = index,
                            onClick = GridItemSelectAction(onSelectTitle, item),
                            // Focus on the last row asks for the next page, once per list size.
                            onIndexChanged = {
                                if (index >= items.size - 6) scope.launch {
                                    // With 30 cards, focusing index 24 or later launches this in
                                    // the grid's scope. The call receives the current hasMore,
                                    // loading and moreError flags, the items, onLoadMore and
                                    // lastItemCount.
                                    GridScrollEffect(list.hasMore.value, list.loading.value, list.moreError.value, false, items, onLoadMore, lastItemCount)
                                }
                            },
                            modifier = if (index == 0 && focusTarget != null) Modifier.focusRequester(focusTarget) else Modifier,
                        )
                    }
                    // moreError is checked first, so the retry button takes the spinner's place.
                    // Its action clears moreError before loading, which removes the button as the
                    // retry starts.
                    if (list.moreError.value) {
                        item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) }) {
                            TvActionButton("加载更多失败 · 重试加载更多", LoadMoreRetryAction({ list.moreError.value = false; onLoadMore() }, null, lastItemCount))
                        }
                    } else if (list.loading.value) {
                        // The spinner only shows for later pages, because loading with no cards
                        // already took the skeleton branch. It spans the whole row below the last
                        // cards.
                        item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(maxLineSpan) }) {
                            Box(Modifier.fillMaxWidth().padding(12.dp)) { TvLoadingSpinner(compact = true) }
                        }
                    }
                }
            }
        }
    }
}

/** Home: the featured card with its actions and quick picks, then titled rows of poster cards. */
@Composable
fun TvHomeView(
    contentType: ContentType,
    repo: ContentRepository,
    onSelectItem: (TvPosterCardModel) -> Unit,
    onSelectTitle: (TvPosterCardModel) -> Unit,
    onError: (GateResult) -> Unit,
    onRequestLogin: () -> Unit,
    focusTarget: FocusRequester?,
) {
    // State is remembered per content type. Switching channel therefore starts a new list,
    // favourites map and selected index, and the LaunchedEffect below loads the new channel's page
    // 1.
    val list = remember(contentType) { TvPagedList() }
    val scope = rememberCoroutineScope()
    val favoriteState = remember(contentType) { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // A failed follow toggle goes to onError (a login request opens the QR login).
    val heroScope = remember(scope) {
        // A child scope with the composition scope's context plus a handler. A failure in a hero
        // action launched here goes to onError with the login-prompt default text, and these jobs
        // are cancelled along with the composition scope.
        CoroutineScope(scope.coroutineContext + CoroutineExceptionHandler { _, e ->
            onError(ErrorMapper.INSTANCE.toErrorResult(e, "操作失败，请先扫码登录"))
        })
    }
    val selectedIndex = remember(contentType) { mutableIntStateOf(0) }
    // loadMore loads pages on demand. The first page comes from the LaunchedEffect instead, whose
    // guard skips loading if this list already has a page.
    val loadMore: () -> Unit = { scope.launch { list.loadNext(onError) { loadShowPage(repo, contentType, "", it) } } }
    LaunchedEffect(contentType) { if (list.page.intValue == 0) list.loadNext(onError) { loadShowPage(repo, contentType, "", it) } }
    val items = list.items.value
    // Until the first cards arrive, the grid handles the skeleton, error and empty views. The
    // early return keeps the hero and rows out of composition.
    if (items.isEmpty()) {
        TvPosterGrid(list, repo, onSelectTitle, loadMore, focusTarget)
        return
    }
    // The featured index is clamped to the first four cards. With 2 cards and selectedIndex 3 it
    // shows items[1]; with 10 cards it ranges from 0 to 3.
    val featured = items[selectedIndex.intValue.coerceIn(0, minOf(3, items.size - 1))]
    // The quick picks are the same first four cards. They are written on every composition, so the
    // hero always sees the current list.
    val quickPicks = remember(items) { mutableStateOf(items.take(4)) }
    val moreCount = remember(contentType) { mutableIntStateOf(0) }
    quickPicks.value = items.take(4)
    // Rows of seven under the featured card; the last row asks for the next page.
    val rows = items.drop(4).chunked(7).mapIndexed { i, row -> (if (i == 0) "${contentType.label()} · 热门推荐" else "${contentType.label()} · 更多精彩") to row }
    LazyColumn(
        contentPadding = PaddingValues(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        // A fixed key keeps the hero item's state stable while rows are added below it.
        item(key = "hero") {
            HeroItemRenderer(
                featured, favoriteState, repo, selectedIndex, contentType, focusTarget,
                onPlay = onSelectItem, onFocus = EmptyAction, onDetails = onSelectTitle, scope = heroScope,
                onToggleFavorite = {}, episodeOptions = quickPicks,
            ).renderHeroItem(this)
        }
        @Suppress("UNCHECKED_CAST")
        items(rows.size, IndexedItemKey(PairKeyFormatter as (Int, Any?) -> Any, rows), NullItemType(rows)) { index ->
            // Not keyed on the loading flag: the effect would leave (and cancel its own load) as the load starts.
            if (index == rows.size - 1 && list.hasMore.value && !list.moreError.value) {
                // Keyed on items.size, so the effect starts once for each new card count while the
                // last row is composed. loadNext's own guards drop it if a load is already running
                // or no pages remain.
                LaunchedEffect(items.size) { list.loadNext(onError) { loadShowPage(repo, contentType, "", it) } }
            }
            GridSectionItemContent(rows, repo, true, onSelectTitle, EmptyAction, 180.dp, null, null).invoke(this, index)
        }
        if (list.moreError.value) {
            // The retry clears moreError first. That removes this item and lets the last row's
            // effect condition hold again, then loadMore runs.
            item(key = "more_error") { LoadMoreErrorItem({ list.moreError.value = false; loadMore() }, null, null, moreCount).invoke(this) }
        }
    }
}

/** Schedule (anime) or rankings (the drama channels) as a poster grid. */
@Composable
fun showScheduleOrRankings(
    contentType: ContentType,
    repo: ContentRepository,
    intlMarket: String,
    intlLocale: String,
    onReportError: (String, String) -> Unit,
    onSelectItem: (TvPosterCardModel) -> Unit,
    onError: (GateResult) -> Unit,
    onRequestLogin: () -> Unit,
    focusTarget: FocusRequester?,
) {
    // The list is remembered on the channel, market and locale, so a change to any of them gives a
    // fresh list that loads from page 1.
    val list = remember(contentType, intlMarket, intlLocale) { TvPagedList() }
    val scope = rememberCoroutineScope()
    // Schedule and rankings both come from fetchRankingPage; only the header text differs by
    // channel.
    val load: suspend (Int) -> Pair<List<TvPosterCardModel>, Boolean> = { toCards(repo.fetchRankingPage(contentType, intlMarket, intlLocale, it)) }
    val loadMore: () -> Unit = { scope.launch { list.loadNext(onError, load) } }
    LaunchedEffect(contentType, intlMarket, intlLocale) { if (list.page.intValue == 0) list.loadNext(onError, load) }
    // The header goes to the grid, which draws it above the error, skeleton and empty cards as
    // well as above the cards.
    TvPosterGrid(list, repo, onSelectItem, loadMore, focusTarget, header = {
        Text(
            if (contentType == ContentType.ANIME) "新番时间表" else "${contentType.label()}排行榜",
            color = TvColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 10.dp, bottom = 8.dp),
        )
    })
}

/** Library: history, favourites and liked titles; a login prompt while logged out. */
@Composable
fun TvLibraryView(
    contentType: ContentType,
    accountState: MemberAccount,
    repo: ContentRepository,
    onRequestLogin: () -> Unit,
    onSelectTitle: (TvPosterCardModel) -> Unit,
    onError: (GateResult) -> Unit,
    onRequestLibraryLogin: () -> Unit,
    focusTarget: FocusRequester?,
) {
    // When logged out, only the login card is composed. The early return means no list is created
    // or loaded.
    if (!accountState.loggedIn) {
        TvEmptyOrErrorCard(
            title = "登录后查看片库",
            message = "观看历史、追番收藏和点赞内容会在登录后同步到这里",
            primaryLabel = "手机 App 扫码登录",
            onPrimary = onRequestLogin,
            focusRequester = focusTarget,
        )
        return
    }
    val sections = listOf("history" to "观看历史", "favorite" to "我的收藏", "liked" to "我的点赞")
    // Key of the selected section, starting at history, remembered per content type.
    val section = remember(contentType) { mutableStateOf(sections[0].first) }
    // Also keyed on the section, so each switch gets an empty list that the effect below loads
    // from page 1. Going back to an earlier section loads it again.
    val list = remember(contentType, section.value) { TvPagedList() }
    val scope = rememberCoroutineScope()
    // section.value is read when a page is requested, so each request uses the section selected at
    // that moment.
    val load: suspend (Int) -> Pair<List<TvPosterCardModel>, Boolean> = { toCards(repo.fetchLibraryPage(contentType, section.value, it)) }
    val loadMore: () -> Unit = { scope.launch { list.loadNext(onError, load) } }
    LaunchedEffect(contentType, section.value) { if (list.page.intValue == 0) list.loadNext(onError, load) }
    // The grid gets no focusTarget; the first pill takes it instead, so entering the library
    // focuses the section row.
    TvPosterGrid(list, repo, onSelectTitle, loadMore, null, emptyText = "这里还没有记录", header = {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(10.dp)) {
            // Picking a pill only sets the section key. The new list and its load follow from the
            // keyed remember and LaunchedEffect above.
            sections.forEachIndexed { index, (key, label) ->
                TvFilterPill(
                    label, section.value == key, { section.value = key },
                    modifier = if (index == 0 && focusTarget != null) Modifier.focusRequester(focusTarget) else Modifier,
                )
            }
        }
    })
}
