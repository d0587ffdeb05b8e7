/*
 * Builds the player screen's panels: lazy-list content for the episode panel's group tabs and
 * episode row, the quality, line and speed panel, the danmaku settings panel, the comments drawer,
 * the notice pill and the gate dialog. The two list builders return LazyListScope lambdas that the
 * caller runs inside its own lazy layout, and they write choices into the state holders passed in
 * rather than holding state of their own. The quality and danmaku panels share PanelColumn and
 * PanelRowTitle, and each asks for focus through DelayedFocusCoroutine once it is composed. The
 * gate dialog gets its title and message from gateText and chooses its primary action by the
 * gate's type.
 */
package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.anime.PlaybackLine
import app.playback.decoder.EpisodeRecoveryState
import app.repo.CommentRow
import app.repo.ContentRepository
import app.tv.DanmakuArea
import app.tv.DanmakuSettings
import app.tv.DanmakuSize
import app.tv.EpisodeGroup
import app.tv.EpisodeItem
import app.tv.GateResult
import app.tv.RapidTapDetector
import android.content.Context

/* The player screen's panels and the pieces its overlay files call by name. */

/** Group tabs of the episode panel (e.g. 1-50, 51-100); choosing one shows its episodes. */
fun GroupTabsContent(groups: List<EpisodeGroup>, selectedIndex: MutableIntState, tabState: MutableState<*>): LazyListScope.() -> Unit = {
    items(groups.size, key = { GroupKeyFactory.formatGroupKey(it, groups[it]) }, contentType = NullKeyLambda(groups)::itemKey) { index ->
        TvFilterPill(
            label = groups[index].label,
            selected = index == selectedIndex.intValue,
            onClick = { selectedIndex.intValue = index },
        )
    }
}

/** The episode row of the selected group; choosing an episode plays it through processQueue. */
fun EpisodeListContent(
    renderItems: List<*>,
    panelFocusRequester: FocusRequester,
    focusRequester: FocusRequester,
    currentMediaId: MutableState<*>,
    content: TvPlaybackLaunchRequest,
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
): LazyListScope.() -> Unit {
    // filterIsInstance keeps only the EpisodeItem entries of renderItems, so any other kind of
    // render item never reaches the episode row.
    @Suppress("UNCHECKED_CAST")
    val episodes = renderItems.filterIsInstance<EpisodeItem>()
    // Every tile's click goes through this one closure, which hands all the screen's state holders
    // to LayoutBridge.processQueue with the chosen episode's id as the last argument.
    val play: (EpisodeItem) -> Unit = { episode ->
        LayoutBridge.processQueue(
            content, restoredEpisode, recovery, playlist, progressTracker, tapDetector, currentMediaId, statusLabel, statusCounter,
            onChangeStartPosition, looping, historySaved, playerSource, context, episodePlayWhenReadyState, cdnErrorMediaId,
            cdnSwitchRequested, loadedMediaId, calendarCdnObserverId, calendarCdnObserverRefCount, windowFocus, item, viewportRef,
            audioFocus, idleSince, autoEpisodeState, episode.id,
        )
    }
    // The unchecked cast assumes the caller's currentMediaId holds a String? value; the row
    // builder gets the narrowed holder, the episode list, both focus requesters and the play
    // closure.
    @Suppress("UNCHECKED_CAST")
    return EpisodeRowBuilder(episodes, panelFocusRequester, focusRequester, currentMediaId as MutableState<String?>, play)
}

/** Click of one episode tile. */
class PlayEpisodeAction(private val episode: EpisodeItem, private val action: (EpisodeItem) -> Unit) : () -> Unit {
    /**
     * Calls the shared action with the episode captured for this tile, so one lambda can serve
     * every tile and still know which one was clicked.
     */
    override fun invoke() = action(episode)
}

/**
 * The speed pills appear in this order, and the list's size is also the item count of the speed
 * row.
 */
private val PLAYBACK_SPEEDS = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/** Quality, line and speed lists; the quality list is first and takes the focus. */
@Composable
fun QualityLinePanel(
    qualities: TvResolvedQualities?,
    lines: List<PlaybackLine>,
    lineId: String,
    speed: Float,
    onQuality: (TvResolvedQualityOption) -> Unit,
    onLine: (String) -> Unit,
    onSpeed: (Float) -> Unit,
) {
    // speedFocus is handed only to SpeedItemContent, so the delayed focus request targets the
    // speed row.
    val speedFocus = remember { FocusRequester() }
    // Once the speed row has laid out its items (they are not there on the first frame).
    LaunchedEffect(Unit) { app.tv.cinema.DelayedFocusCoroutine(speedFocus) }
    // Rows whose condition fails are skipped, so the panel can show nothing but the speed row.
    PanelColumn {
        val options = qualities?.options.orEmpty()
        // The quality row needs a resolved qualities object with at least one option; orEmpty
        // above makes a missing options list count as empty.
        if (qualities != null && options.isNotEmpty()) {
            PanelRowTitle("清晰度")
            val content = OptionListItemContent(options, qualities, onQuality)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(6.dp)) {
                // Item keys are built per index by OptionIndexMapper from OptionKeyFactory and the
                // options, content types by OptionNullMapper; each item hands its scope and index
                // to content.
                items(options.size, key = OptionIndexMapper(OptionKeyFactory, options), contentType = OptionNullMapper(options)) { content(this, it) }
            }
        }
        // With fewer than two lines there is nothing to switch to, so the line row is drawn only
        // for two or more; lineId marks the playing line.
        if (lines.size >= 2) {
            PanelRowTitle("线路")
            val content = LineItemContent(lines, lineId, onLine)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(6.dp)) {
                items(lines.size, key = IndexedLineMapper(IndexedLineKeyFactory, lines), contentType = IndexedNullLineMapper(lines)) { content(this, it) }
            }
        }
        // The speed row is drawn unconditionally, so the panel always has at least this row.
        PanelRowTitle("倍速")
        // The current speed, onSpeed and speedFocus all go to the speed row's content builder.
        val content = SpeedItemContent(PLAYBACK_SPEEDS, speed, onSpeed, speedFocus)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(6.dp)) {
            items(PLAYBACK_SPEEDS.size, key = SpeedIndexMapper(SpeedKeyFactory, PLAYBACK_SPEEDS), contentType = SpeedNullMapper(PLAYBACK_SPEEDS)) { content(this, it) }
        }
    }
}

@Composable
private fun PanelColumn(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The outer 48/28 dp padding comes before clip, background and border, so it acts as a margin
    // outside the rounded card; the last 18 dp padding insets the rows from the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 48.dp, vertical = 28.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(TvColors.panelBackground)
            .border(1.5.dp, TvColors.panelBorder, RoundedCornerShape(20.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

@Composable
private fun PanelRowTitle(text: String) {
    Text(text, color = TvColors.hintText, fontSize = 16.sp)
}

/** Danmaku settings: area, font size and opacity; every choice is saved through onChange. */
@Composable
fun LayoutBridge.PlayerComposable(danmaku: DanmakuSettings, onChange: (DanmakuSettings) -> Unit, onBack: () -> Unit) {
    // The enum entries are widened to List<Any?> for the mapped key and type helpers; each key
    // lambda below casts its element back to its enum.
    val areas: List<Any?> = DanmakuArea.entries
    val fonts: List<Any?> = DanmakuSize.entries
    // Opacity choices are percentages; each row's item count comes from the size of its list.
    val opacities: List<Any?> = listOf(25, 50, 75, 85, 100)
    // Focus enters on the first area pill when the panel opens.
    val firstRow = remember { FocusRequester() }
    LaunchedEffect(Unit) { app.tv.cinema.DelayedFocusCoroutine(firstRow) }
    PanelColumn {
        Text("弹幕设置", color = Color.White, fontSize = 20.sp)
        PanelRowTitle("显示区域")
        // Each row's content builder gets the current settings and onChange, so a choice reports a
        // changed DanmakuSettings through the callback.
        val area = AreaItemContent(areas, danmaku, onChange)
        // The focus requester sits on the LazyRow itself, not on one of its pills.
        LazyRow(modifier = Modifier.focusRequester(firstRow), horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(6.dp)) {
            items(areas.size, key = MappedAreaKey({ AreaKeyLabel(it as DanmakuArea) }, areas), contentType = MappedAreaType(NullAreaLambda, areas)) { area.areaItemContent(this, it) }
        }
        PanelRowTitle("字号")
        val font = FontItemContent(fonts, danmaku, onChange)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(6.dp)) {
            items(fonts.size, key = MappedFontKey({ FontKeyLabel(it as DanmakuSize) }, fonts), contentType = MappedFontType(NullFontLambda, fonts)) { font.fontItemContent(this, it) }
        }
        PanelRowTitle("不透明度")
        val opacity = OpacityItemContent(opacities, danmaku, onChange)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(6.dp)) {
            items(opacities.size, key = MappedOpacityKey({ OpacityKeyLabel(it as Int) }, opacities), contentType = MappedOpacityType(NullOpacityLambda, opacities)) { opacity.opacityItemContent(this, it) }
        }
        // Back is the last child, so moving down past the opacity row reaches it; it only calls
        // onBack.
        TvActionButton(text = "返回", onClick = onBack, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp))
    }
}

/**
 * The comments drawer: tabs for comments and reviews, sort pills, the comment list with replies
 * loaded on first expansion, and the review cards with their ratings.
 */
@Composable
fun LayoutBridge.forwardLayout(
    tab: String,
    sort: String,
    loading: Boolean,
    comments: List<Any?>,
    reviews: List<Any?>,
    expanded: Set<String>,
    replies: Map<String, List<Any?>>,
    loadingReplies: Set<String>,
    expandParent: (String) -> Unit,
    setTab: (String) -> Unit,
    setSort: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Comments, replies and reviews arrive untyped and are narrowed here; entries of other types
    // are dropped, and a reply list may end up empty while its parent key stays in the map.
    val rows = comments.filterIsInstance<CommentRow>()
    val replyRows = replies.mapValues { (_, list) -> list.filterIsInstance<CommentRow>() }
    val reviewRows = reviews.filterIsInstance<app.repo.TvReviewRow>()
    val tabFocus = remember { FocusRequester() }
    // Once the drawer, an item of the player's lazy column, is placed (it is not on its first frame).
    LaunchedEffect(Unit) { app.tv.cinema.DelayedFocusCoroutine(tabFocus) }
    Column(
        modifier = Modifier
            .width(620.dp)
            .fillMaxHeight()
            .background(TvColors.panelBackground)
            .border(1.5.dp, TvColors.panelBorder)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The comments tab counts as selected for every tab value other than "reviews", so an
            // unknown tab string shows the comments side; it also carries tabFocus.
            TvFilterPill(label = "评论", selected = tab != "reviews", onClick = { setTab("comments") }, modifier = Modifier.focusRequester(tabFocus))
            TvFilterPill(label = "影评", selected = tab == "reviews", onClick = { setTab("reviews") })
            // Sort pills belong only to the comments side and compare sort with "hot" and
            // "latest"; setSort receives those same strings.
            if (tab != "reviews") {
                TvFilterPill(label = "最热", selected = sort == "hot", onClick = { setSort("hot") })
                TvFilterPill(label = "最新", selected = sort == "latest", onClick = { setSort("latest") })
            }
            TvActionButton(text = "返回", onClick = onBack, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp))
        }
        when {
            // While loading, the spinner replaces both lists whichever tab is chosen.
            loading -> TvLoadingSpinner()
            tab == "reviews" -> {
                val card = ReviewItemContent(reviewRows)
                // The empty notice is drawn above the LazyColumn, which is still composed with
                // zero items.
                if (reviewRows.isEmpty()) Text("暂无影评", color = TvColors.hintText, fontSize = 16.sp)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Review items are keyed by RowKeyProvider from index and row and get no
                    // content type.
                    items(reviewRows.size, key = { RowKeyProvider(it, reviewRows[it]) }) { card.itemContent(this, it) }
                }
            }
            else -> {
                // The comment item builder gets the expanded ids, replies per parent and the ids
                // still loading, and calls expandParent with a parent id.
                val card = CommentListItem(rows, expanded, replyRows, loadingReplies, expandParent)
                if (rows.isEmpty()) Text("暂无评论", color = TvColors.hintText, fontSize = 16.sp)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(rows.size, key = ItemsIndexed(RowKeyFactory, rows), contentType = ItemKeyProvider(rows)) { card.renderItem(this, it) }
                }
            }
        }
    }
}

/** A read-only notice pill of the info band. */
@Composable
fun LayoutBridge.showNotice(text: String) {
    // A 999 dp corner radius is larger than any pill height here, so both ends stay fully round.
    Text(
        text,
        color = Color.White,
        fontSize = 14.sp,
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color.White.copy(alpha = 0.12f)).padding(horizontal = 12.dp, vertical = 5.dp),
    )
}

/** Ends the notice row of the info band; it draws nothing of its own. */
@Composable
fun LayoutBridge.setOption() {
}

/** The player's gate dialog: the gate's message with its action, a software-decoder retry and exit. */
@Composable
fun PlayerGateDialog(
    gate: GateResult,
    onLogin: () -> Unit,
    onRetry: () -> Unit,
    onSoftware: () -> Unit,
    onExit: () -> Unit,
) {
    val (title, message) = gateText(gate)
    // The translucent black box fills the whole screen behind the centred card.
    Box(Modifier.fillMaxWidth().fillMaxHeight().background(Color(0xB3000000)), contentAlignment = Alignment.Center) {
        // Only a QR-login gate puts login on the primary button; every other gate retries, while
        // the secondary button and Back both exit and the software-decoder retry is an extra
        // action.
        TvEmptyOrErrorCard(
            title = title,
            message = message,
            primaryLabel = if (gate is GateResult.RequireQrLogin) "扫码登录" else "重试",
            onPrimary = if (gate is GateResult.RequireQrLogin) onLogin else onRetry,
            secondaryLabel = "退出播放",
            onSecondary = onExit,
            extraActions = listOf(TvErrorCardExtraAction("切换软解重试", onSoftware, true)),
            autoFocus = true,
            onBack = onExit,
        )
    }
}

/**
 * Gates without a title of their own get a fixed one, a region block shows its notice instead of a
 * message, and any other GateResult gives the generic title with an empty message.
 */
private fun gateText(gate: GateResult): Pair<String, String> = when (gate) {
    is GateResult.RequireQrLogin -> "需要登录" to gate.message
    is GateResult.VipGate -> gate.title to gate.message
    is GateResult.PolicyLimit -> gate.title to gate.message
    is GateResult.RegionBlocked -> "暂不可播放" to gate.notice
    is GateResult.ToastOrInline -> "播放失败" to gate.message
    else -> "播放失败" to ""
}
