/*
 * Builds three TV screens: a catalogue whose filter rows sit above a paged poster grid, a keyword
 * search with saved history pills, and a settings list. In the catalogue, the filter states feed
 * the `load` lambda, and a LaunchedEffect keyed on every filter restarts the shared TvPagedList
 * whenever the page is 1. In search, commitForm writes the keyword and sets the list's page to 0,
 * and an effect waiting for that state saves the keyword and loads the first page. Settings is a
 * LazyColumn of three keyed items that share one status string.
 */
package app.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.anime.BrowseTag
import app.anime.CategoryItem
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ContentType
import app.tv.GateResult
import app.tv.SettingsRepository
import app.tv.UserSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The sort presets of the catalogue. */
private val catalogSorts = listOf("最新" to "latest", "最热" to "hot", "高分" to "score")

/**
 * Catalogue: channel, genre, area and year rows with "all" pills, sort presets and browse tags
 * over a result grid. Every filter writes its state and sets the page back to 1.
 */
@Composable
fun CatalogView(
    contentType: ContentType,
    repo: ContentRepository,
    onSelectTitle: (TvPosterCardModel) -> Unit,
    onError: (GateResult) -> Unit,
    onRequestLogin: () -> Unit,
    focusTarget: FocusRequester?,
) {
    // Each state is remembered per contentType, so switching type drops every filter and starts
    // again from the defaults: empty strings, a null year, sort "latest" and page 1.
    val channel = remember(contentType) { mutableStateOf("") }
    val channelTag = remember(contentType) { mutableStateOf("") }
    // The genre is nullable, but `load` sends `genre ?: ""`, so null and empty reach the
    // repository as the same value.
    val genre = remember(contentType) { mutableStateOf<String?>("") }
    val area = remember(contentType) { mutableStateOf("") }
    val year = remember(contentType) { mutableStateOf<Int?>(null) }
    val sort = remember(contentType) { mutableStateOf("latest") }
    val tag = remember(contentType) { mutableStateOf("") }
    // The grid never reads this page for paging. It only drives the reset effect below, which acts
    // only when the value is 1.
    val page = remember(contentType) { mutableIntStateOf(1) }
    val expanded = remember(contentType) { mutableStateOf(false) }
    val channels = remember(contentType) { mutableStateOf<List<CategoryItem>>(emptyList()) }
    val options = remember(contentType) { mutableStateOf<app.anime.AnimeCategoryFilterOptions?>(null) }
    val tags = remember(contentType) { mutableStateOf<List<BrowseTag>>(emptyList()) }
    // Each load has its own runCatching, so one failure does not skip the others. A failed load
    // leaves an empty list or null, which hides that filter row.
    LaunchedEffect(contentType) {
        runCatching { channels.value = repo.loadChannels(contentType) }
        runCatching { options.value = repo.loadFilterOptions(contentType) }
        runCatching { tags.value = repo.fetchBrowseTags(contentType) }
    }
    // The list is remembered per contentType, so results from another type are never kept.
    val list = remember(contentType) { TvPagedList() }
    val scope = rememberCoroutineScope()
    // The lambda reads each filter's current `.value` when it runs, so every page it fetches uses
    // the filters as they are at that moment. Its Int argument goes straight to browseCatalog as
    // the page.
    val load: suspend (Int) -> Pair<List<TvPosterCardModel>, Boolean> = {
        toCards(repo.browseCatalog(contentType, channel.value, genre.value ?: "", area.value, year.value, sort.value, tag.value, it))
    }
    // This is launched in the composition's scope, so a pending page load is cancelled when the
    // view leaves composition.
    val loadMore: () -> Unit = { scope.launch { list.loadNext(onError, load) } }
    // A filter change (which also sets page back to 1) starts the result list over.
    LaunchedEffect(channel.value, genre.value, area.value, year.value, sort.value, tag.value, page.intValue) {
        // Picking a genre sets genre and page to 1, so the keys change and the list is cleared and
        // refilled from its first page. If page is keyed at any other value, the effect runs but
        // does nothing.
        if (page.intValue == 1) {
            list.reset()
            list.loadNext(onError, load)
        }
    }
    // Every filter item receives this same no-op focus callback.
    val onFocused: () -> Unit = EmptyAction
    TvPosterGrid(list, repo, onSelectTitle, loadMore, null, emptyText = "没有符合条件的内容", header = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 10.dp)) {
            // The channel row appears only once channels have loaded and the list is not empty.
            if (channels.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(channels.value.size, ChannelItemAdapter(ChannelKeyFormatter::invoke, channels.value), ChannelEmptyKeyProvider(channels.value)) {
                        ChannelFilterRowItem(channels.value, channel, channelTag, page, expanded, focusTarget, onFocused).invoke(this, it, null, 0)
                    }
                }
            }
            val opts = options.value
            // The genre, area and year rows all depend on the filter options. While those are null
            // or have failed to load, none of the three rows is shown. Each row puts an "all" item
            // before its listed values.
            if (opts != null) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { with(AllGenreItem(genre, page, expanded, onFocused)) { content() } }
                    // Genres are converted with toString so the key and item lambdas work on plain
                    // strings.
                    val genres = opts.genres.map { it.toString() }
                    items(genres.size, GenreItemContentLambda(GenreItemKey, genres), GenreItemTypeLambda(genres)) { with(GenreItem(genres, genre, page, expanded, onFocused)) { content(it) } }
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { CatalogAllFilterItem(area, page, expanded, onFocused).invoke(this, null, 0) }
                    val areas = opts.areas.map { it.toString() }
                    items(areas.size, CatalogItemAdapter(AreaKeyFormatter::invoke, areas), CatalogEmptyKeyProvider(areas)) { CatalogFilterRowItem(areas, area, page, expanded, onFocused).invoke(this, it, null, 0) }
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { YearAllFilterItem(year, page, expanded, onFocused).invoke(this, null, 0) }
                    // Only years that parse as Int are kept. For example, "2020" stays and "abc"
                    // is dropped, so the row can be shorter than opts.years.
                    val years = opts.years.mapNotNull { it.toString().toIntOrNull() }
                    items(years.size, YearItemAdapter(YearKeyFormatter::invoke, years), YearEmptyKeyProvider(years)) { YearFilterRowItem(years, year, page, expanded, onFocused).invoke(this, it, null, 0) }
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The sort row is always shown: one item for each of the three catalogSorts pairs,
                // where the label is displayed and the value is written to `sort`.
                catalogSorts.forEach { (label, value) ->
                    item { SubtitleFilterItem(label, value, sort, page, expanded, onFocused).invoke(this, null, 0) }
                }
            }
            // The tag row appears only when tags loaded. Its "all" item also receives whether
            // channels is non-empty.
            if (tags.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    item { AllTagsItem(tag, page, expanded, contentType, channels.value.isNotEmpty(), focusTarget, onFocused).renderAllTags(this) }
                    items(tags.value.size, IndexedItemContent(TagKeyFactory::makeTagKey, tags.value)::itemContent, NullItemProvider(tags.value)::itemAt) { TagItemsIndexed(tags.value, tag, page, expanded, onFocused).renderIndexedTag(this, it) }
                }
            }
        }
    })
}

/** Search: a keyword box, history pills that search again, a clear-history pill, and the results. */
@Composable
fun searchView(
    contentType: ContentType,
    repo: ContentRepository,
    settingsRepo: SettingsRepository,
    onSelect: (TvPosterCardModel) -> Unit,
    onError: (GateResult) -> Unit,
    onRequestLogin: () -> Unit,
    focusTarget: FocusRequester?,
) {
    // `query` follows the text box as the user types. `submitted` changes only when a search is
    // committed, so typing alone never reloads results.
    val query = remember(contentType) { mutableStateOf("") }
    val submitted = remember(contentType) { mutableStateOf("") }
    // History is read from settings once per contentType. After that it changes only when a
    // keyword is saved or the clear pill updates it.
    val history = remember(contentType) { mutableStateOf(settingsRepo.loadSearchHistory(contentType)) }
    val list = remember(contentType) { TvPagedList() }
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // Each page load reads the committed keyword, not the text in the box.
    val load: suspend (Int) -> Pair<List<TvPosterCardModel>, Boolean> = { toCards(repo.searchTitles(contentType, submitted.value, it)) }
    val loadMore: () -> Unit = { scope.launch { list.loadNext(onError, load) } }
    // Input is trimmed first. " abc " commits "abc", while blank input such as "  " does nothing.
    val search: (String) -> Unit = { keyword ->
        val k = keyword.trim()
        if (k.isNotEmpty()) commitForm(keyboard, query, submitted, list.items, list.hasMore, list.error, list.page, k)
    }
    // A committed keyword (page reset to 0) is saved to the history and its first page loaded.
    LaunchedEffect(contentType, submitted.value, list.page.intValue == 0) {
        // The key uses the boolean `page == 0`, so the effect restarts when the committed keyword
        // changes or the page crosses to or from 0. The body runs only for a non-empty keyword
        // with page 0.
        if (submitted.value.isNotEmpty() && list.page.intValue == 0) {
            // saveSearchKeyword's return value replaces the shown history, so the pill row
            // reflects the saved list.
            history.value = settingsRepo.saveSearchKeyword(contentType, submitted.value)
            list.loadNext(onError, load)
        }
    }
    // The empty text prompts for input until a keyword has been committed, and after that reports
    // no results.
    TvPosterGrid(list, repo, onSelect, loadMore, null, emptyText = if (submitted.value.isEmpty()) "输入片名开始搜索" else "没有找到相关内容", header = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BasicTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    singleLine = true,
                    textStyle = TextStyle(color = TvColors.textPrimary, fontSize = 20.sp),
                    cursorBrush = SolidColor(TvColors.accent),
                    modifier = Modifier.weight(1f).then(if (focusTarget != null) Modifier.focusRequester(focusTarget) else Modifier)
                        .padding(vertical = 10.dp),
                    decorationBox = { inner ->
                        if (query.value.isEmpty()) Text("搜索片名", color = TvColors.textMuted, fontSize = 20.sp)
                        inner()
                    },
                )
                // The button searches whatever the box holds, so it gets the same trimming and
                // blank check as `search`.
                TvActionButton("搜索", { search(query.value) }, primary = true)
            }
            // Each history pill receives the same keyboard, query, submitted and list states that
            // commitForm takes.
            if (history.value.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(history.value.size) { index ->
                        CatalogItemContent(history.value, query, keyboard, submitted, list.items, list.hasMore, list.error, list.page, EmptyAction)(this, index)
                    }
                    item {
                        // The clear button receives the history state so it can update the row it
                        // sits in.
                        ClearHistoryButton(EmptyAction, settingsRepo, contentType, history)(this)
                    }
                }
            }
        }
    })
}

/**
 * Runs a search for [name]: hides the keyboard, puts the keyword in the box and commits it, and
 * resets the result list (items, more-pages flag, error, page) so its first page loads anew.
 */
fun commitForm(
    holder: SoftwareKeyboardController?,
    query: MutableState<String>,
    submitted: MutableState<String>,
    items: MutableState<List<TvPosterCardModel>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
    name: String,
) {
    // The keyboard is nullable, and the safe call skips hiding when no controller is present.
    holder?.hide()
    query.value = name
    // Both the box and the committed keyword are set, so a history pill also shows its text in the
    // box.
    submitted.value = name
    // The list is emptied so results from the previous search are not shown under the new keyword.
    items.value = emptyList()
    hasMore.value = true
    error.value = null
    // Page 0 is the state the search effect waits for before it saves the keyword and loads the
    // first page.
    page.intValue = 0
}

/**
 * Settings: the account row with log out or QR login, the online devices (at most 6), playback
 * preferences (auto-next, decoder) and about (clear caches, check or install an update).
 */
@Composable
fun TvSettingsView(
    accountState: MemberAccount,
    settings: UserSettings,
    repo: ContentRepository,
    onApplySettings: (UserSettings) -> Unit,
    onNotifyAuthReset: () -> Unit,
    onLogout: () -> Unit,
    onStartDeviceSelection: () -> Unit,
    installLog: String?,
    onRequestLogin: () -> Unit,
    startUpdateProcess: (() -> Unit)?,
    isUpdateEvaluated: Boolean,
    focusTarget: FocusRequester?,
) {
    // Without a caller's requester, a local one is remembered so the account item still has a
    // focus target across recompositions.
    val accountFocus = focusTarget ?: remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // One status string is shared by the account and about items, so a message set by either item
    // can be shown by either.
    val status = remember { mutableStateOf("") }
    LazyColumn(
        contentPadding = PaddingValues(10.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Fixed keys keep each section's item identity stable in the LazyColumn.
        item(key = "account") {
            with(AccountItemContent(accountState, repo, accountFocus, onRequestLogin, onLogout, EmptyAction, "", status)) { renderItem() }
        }
        item(key = "playback") {
            with(PlaybackPreferenceItem(settings, onApplySettings, EmptyAction)) { renderItem() }
        }
        item(key = "about") {
            // The first argument is true only when an update action is supplied. A null install
            // log is passed as an empty string.
            with(AboutUpdateItem(startUpdateProcess != null, startUpdateProcess, installLog.orEmpty(), status, EmptyAction, onStartDeviceSelection, scope, repo)) { renderItem() }
        }
    }
}
