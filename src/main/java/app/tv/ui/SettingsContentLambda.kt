package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.materializerOf
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.AppConfig
import app.repo.ContentRepository
import app.repo.MemberAccount
import kotlin.jvm.internal.Lambda

/**
 * All inputs are fields so one instance can serve as a composable body that takes a composer and
 * change flags; devices is read as a list through getItems.
 */
class SettingsContentLambda(
    val account: MemberAccount,
    val repository: ContentRepository,
    val focus: FocusRequester?,
    val onLogout: Function0<Unit>,
    val onFocus: Function0<Unit>,
    val onLogin: Function0<Unit>,
    val deviceName: String,
    val devices: MutableState<Any?>,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        i1: Int,
    ) {
        // When the change flags report no parameter change and the composer may skip, the previous
        // output is kept by skipToGroupEnd instead of rebuilding.
        if ((i1 and 11) != 2 || !composer.skipping) {
            // Trace start and end sit under the same isTraceInProgress check, so a started trace
            // event is closed at the end of the body.
            if (isTraceInProgress()) {
                traceEventStart(-2112198923, i1, -1, "com.example.tv.ui.TvSettingsView.<anonymous>.<anonymous>.<anonymous> (TvCatalogSearchSettings.kt:1043)")
            }
            val modifier = Modifier
            val outerMod = modifier.fillMaxWidth()
            val measure = Arrangement.spacedBy(16.dp)
            val alignment = Alignment.CenterVertically
            val focusRequester = focus
            val onLogoutClick = onLogout
            val onFocused = onFocus
            val onLoginClick = onLogin
            val tvName = deviceName

            // Row: avatar, account details and the account action button.
            composer.startReplaceableGroup(693286680)
            // Row children are spaced 16 dp apart and centred vertically.
            val rowMeasure = rowMeasurePolicy(measure, alignment, composer, 54)
            composer.startReplaceableGroup(-1323940314)
            // The key hash and composition locals are read before the node starts, so they
            // describe this position and are written into the node below.
            val compositeHash = composer.compoundKeyHash
            val context = composer.currentCompositionLocalMap
            val nodeFactory = ComposeUiNode.Companion
            val factory = nodeFactory.Constructor
            val materialize = materializerOf(outerMod)
            // A layout node can only be emitted when the composer's applier is an Applier;
            // otherwise invalidApplier is called before any node is touched.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a node is created from the factory; on recomposition the node
            // already at this position is reused. The reusable node started here is closed by
            // endNode after the row's children.
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            // Updater.set stores each value and applies its setter only on insertion or when the
            // value differs from the stored one.
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(rowMeasure, nodeFactory.SetMeasurePolicy)
            updater.set(context, nodeFactory.SetResolvedCompositionLocals)
            val setHash = nodeFactory.SetCompositeKeyHash
            // The key hash follows the same compare-then-apply pattern by hand, so an unchanged
            // position costs no node update.
            if (composer.inserting || composer.rememberedValue() != compositeHash) {
                composer.updateRememberedValue(compositeHash)
                composer.apply(compositeHash, setHash)
            }
            // Puts the full-width modifier onto the node before the children are composed.
            materialize.invoke(SkippableUpdater<ComposeUiNode>(composer), composer, 0)
            composer.startReplaceableGroup(2058660585)
            val rowScope = RowScopeInstance
            // The avatar gets both URLs, the nickname, the VIP flag and the repository config,
            // drawn at 52 dp.
            TvUserAvatar(
                avatarUrl = account.avatarUrl,
                fallbackUrl = account.avatarFallbackUrl,
                nickname = account.nickname,
                vip = account.isVipActive,
                config = repository.config,
                size = 52.dp,
                modifier = null,
                composer = composer,
                changed = (AppConfig.`$stable` shl 12) or 0x30000,
                default = 64,
            )
            // weight(1f) gives the text column all width left after the avatar, the button and the
            // 16 dp gaps, so long text cannot push the button out of the row.
            val remainingMod = with(rowScope) { modifier.weight(1f) }
            val columnArrangement = Arrangement.spacedBy(4.dp)

            // Column: account name and the hint about the current TV.
            composer.startReplaceableGroup(-483455358)
            // The two text lines are stacked start-aligned, 4 dp apart.
            val columnMeasure = columnMeasurePolicy(columnArrangement, Alignment.Start, composer, 6)
            composer.startReplaceableGroup(-1323940314)
            val columnHash = composer.compoundKeyHash
            val columnContext = composer.currentCompositionLocalMap
            val columnFactory = nodeFactory.Constructor
            val columnMaterialize = materializerOf(remainingMod)
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(columnFactory)
            } else {
                composer.useNode()
            }
            val updater2 = Updater<ComposeUiNode>(composer)
            updater2.set(columnMeasure, nodeFactory.SetMeasurePolicy)
            updater2.set(columnContext, nodeFactory.SetResolvedCompositionLocals)
            val setHash2 = nodeFactory.SetCompositeKeyHash
            if (composer.inserting || composer.rememberedValue() != columnHash) {
                composer.updateRememberedValue(columnHash)
                composer.apply(columnHash, setHash2)
            }
            columnMaterialize.invoke(SkippableUpdater<ComposeUiNode>(composer), composer, 0)
            composer.startReplaceableGroup(2058660585)
            val columnScope = ColumnScopeInstance
            // Signed-in accounts show nickname and VIP label joined by a middle dot, so nickname A
            // with label B reads "A · B"; guests get the guest-mode line whatever the nickname
            // holds.
            val target = if (account.isLoggedIn) "${account.nickname} · ${account.vipLabel}" else "当前为游客浏览模式"
            val colors = DanmakuTransparent
            Text(
                text = target,
                modifier = null,
                color = colors.colorBright,
                fontSize = 21.sp,
                fontStyle = null,
                fontWeight = FontWeight.Bold,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 0L,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                minLines = 0,
                onTextLayout = null,
                style = null,
                composer = composer,
                changed = 200064,
                changed1 = 0,
                default = 131026,
            )
            // Names this TV by deviceName and says sign-in is only by scanning with the phone app,
            // with other device management on the phone; 16 sp text on a 22 sp line height.
            Text(
                text = "当前电视：" + tvName + "（仅限手机 App 扫码登录；其他设备管理请前往手机端）",
                modifier = null,
                color = colors.colorDeepGlow,
                fontSize = 16.sp,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 22.sp,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                minLines = 0,
                onTextLayout = null,
                style = null,
                composer = composer,
                changed = 3456,
                changed1 = 6,
                default = 130034,
            )
            // Closes, innermost first, the column's content group, its node, the node group and
            // the column group; the order must mirror the starts or the button that follows lands
            // in the wrong group.
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            // Attaching the given FocusRequester lets callers move focus onto the action button; a
            // null requester leaves the plain modifier.
            val focusModifier = if (focusRequester != null) {
                modifier.focusRequester(focusRequester)
            } else {
                modifier
            }
            // Signed-in accounts get a danger-styled logout button calling onLogout, guests a
            // primary phone-app login button calling onLogin. Each branch has its own replace
            // group with a distinct key, so switching login state replaces the button rather than
            // reusing the other branch's slots.
            if (account.isLoggedIn) {
                composer.startReplaceGroup(989312884)
                TvActionButton(
                    label = "退出当前账号",
                    onClick = onLogoutClick,
                    modifier = focusModifier,
                    isPrimary = false,
                    isDanger = true,
                    enabled = true,
                    icon = null,
                    onFocused = onFocused,
                    composer = composer,
                    changed = 24582,
                    default = 104,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(989448137)
                TvActionButton(
                    label = "手机 App 扫码登录",
                    onClick = onLoginClick,
                    modifier = focusModifier,
                    isPrimary = true,
                    isDanger = false,
                    enabled = true,
                    icon = null,
                    onFocused = onFocused,
                    composer = composer,
                    changed = 3078,
                    default = 112,
                )
                composer.endReplaceGroup()
            }
            // These four ends close the outer row in the same reverse order, after the button was
            // added as its last child.
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()

            // Read-only list of at most six online devices for a signed-in account.
            if (account.isLoggedIn && getItems(devices).isNotEmpty()) {
                // Device rows sit 8 dp apart; the whole column, header included, appears only for
                // a signed-in account with a non-empty devices list.
                val listArrangement = Arrangement.spacedBy(8.dp)
                val deviceState = devices
                composer.startReplaceableGroup(-483455358)
                val listMeasure = columnMeasurePolicy(listArrangement, Alignment.Start, composer, 6)
                composer.startReplaceableGroup(-1323940314)
                val listHash = composer.compoundKeyHash
                val listContext = composer.currentCompositionLocalMap
                val listFactory = nodeFactory.Constructor
                val listMaterialize = materializerOf(modifier)
                if (composer.applier !is Applier<*>) {
                    invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(listFactory)
                } else {
                    composer.useNode()
                }
                val updater3 = Updater<ComposeUiNode>(composer)
                updater3.set(listMeasure, nodeFactory.SetMeasurePolicy)
                updater3.set(listContext, nodeFactory.SetResolvedCompositionLocals)
                val setHash3 = nodeFactory.SetCompositeKeyHash
                if (composer.inserting || composer.rememberedValue() != listHash) {
                    composer.updateRememberedValue(listHash)
                    composer.apply(listHash, setHash3)
                }
                listMaterialize.invoke(SkippableUpdater<ComposeUiNode>(composer), composer, 0)
                composer.startReplaceableGroup(2058660585)
                Text(
                    text = "当前在线设备（只读）",
                    modifier = null,
                    color = colors.colorDeepGlow,
                    fontSize = 16.sp,
                    fontStyle = null,
                    fontWeight = FontWeight.Medium,
                    fontFamily = null,
                    letterSpacing = 0L,
                    textDecoration = null,
                    textAlign = null,
                    lineHeight = 0L,
                    overflow = 0,
                    softWrap = false,
                    maxLines = 0,
                    minLines = 0,
                    onTextLayout = null,
                    style = null,
                    composer = composer,
                    changed = 200070,
                    changed1 = 0,
                    default = 131026,
                )
                // The loop sits inside one replace group, so a change in how many rows are shown
                // stays within this group and does not shift the slots after it.
                composer.startReplaceGroup(-799352345)
                // Only the first six sessions are shown: nine sessions give six rows, three give
                // three.
                for (deviceSession in getItems(deviceState).take(6)) {
                    val rowBase = Modifier.fillMaxWidth()
                    val cornerRadius = 12f
                    val clipped = rowBase.clip(RoundedCornerShape(cornerRadius.dp))
                    // Clipping to the 12 dp rounded shape first keeps the warm background inside
                    // the corners; a 1 dp sand border of the same shape follows, with 14 dp
                    // horizontal and 10 dp vertical padding inside.
                    val deviceMod = clipped
                        .background(colors.colorWarm)
                        .border(1.dp, colors.colorSand, RoundedCornerShape(cornerRadius.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                    // SpaceBetween puts the device name at the left edge and the status label at
                    // the right, both centred vertically.
                    val rowArrangement = Arrangement.SpaceBetween
                    val rowAlign = Alignment.CenterVertically
                    composer.startReplaceableGroup(693286680)
                    val rowMeasure3 = rowMeasurePolicy(rowArrangement, rowAlign, composer, 54)
                    composer.startReplaceableGroup(-1323940314)
                    val compositeHash2 = composer.compoundKeyHash
                    val context2 = composer.currentCompositionLocalMap
                    val factory2 = nodeFactory.Constructor
                    val materialize2 = materializerOf(deviceMod)
                    if (composer.applier !is Applier<*>) {
                        invalidApplier()
                    }
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory2)
                    } else {
                        composer.useNode()
                    }
                    val updater4 = Updater<ComposeUiNode>(composer)
                    updater4.set(rowMeasure3, nodeFactory.SetMeasurePolicy)
                    updater4.set(context2, nodeFactory.SetResolvedCompositionLocals)
                    val setHash4 = nodeFactory.SetCompositeKeyHash
                    if (composer.inserting || composer.rememberedValue() != compositeHash2) {
                        composer.updateRememberedValue(compositeHash2)
                        composer.apply(compositeHash2, setHash4)
                    }
                    materialize2.invoke(SkippableUpdater<ComposeUiNode>(composer), composer, 0)
                    composer.startReplaceableGroup(2058660585)
                    val deviceRowScope = RowScopeInstance
                    // Device name and normalized platform are joined by a middle dot; weight(1f),
                    // one line and an ellipsis let a long name shrink so the status label stays
                    // visible.
                    Text(
                        text = "${deviceSession.deviceName} · ${normalizeText(deviceSession.platform)}",
                        modifier = with(deviceRowScope) { Modifier.weight(1f) },
                        color = colors.colorBright,
                        fontSize = 16.sp,
                        fontStyle = null,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = null,
                        letterSpacing = 0L,
                        textDecoration = null,
                        textAlign = null,
                        lineHeight = 0L,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        minLines = 0,
                        onTextLayout = null,
                        style = null,
                        composer = composer,
                        changed = 200064,
                        changed1 = 3120,
                        default = 120784,
                    )
                    // The session marked current is labelled as this device in the snow colour;
                    // every other one reads online in the paper colour.
                    Text(
                        text = if (deviceSession.isCurrent) "当前设备" else "在线",
                        modifier = null,
                        color = if (deviceSession.isCurrent) colors.colorSnow else colors.colorPaper,
                        fontSize = 16.sp,
                        fontStyle = null,
                        fontWeight = FontWeight.Medium,
                        fontFamily = null,
                        letterSpacing = 0L,
                        textDecoration = null,
                        textAlign = null,
                        lineHeight = 0L,
                        overflow = 0,
                        softWrap = false,
                        maxLines = 0,
                        minLines = 0,
                        onTextLayout = null,
                        style = null,
                        composer = composer,
                        changed = 199680,
                        changed1 = 0,
                        default = 131026,
                    )
                    // Closing each row's content group, node, node group and row group within the
                    // iteration keeps every loop pass balanced on its own.
                    composer.endReplaceableGroup()
                    composer.endNode()
                    composer.endReplaceableGroup()
                    composer.endReplaceableGroup()
                }
                // Ends the loop's replace group, then the list column's content group, node, node
                // group and column group.
                composer.endReplaceGroup()
                composer.endReplaceableGroup()
                composer.endNode()
                composer.endReplaceableGroup()
                composer.endReplaceableGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the whole block composed before, buttons and device rows included,
            // in place.
            composer.skipToGroupEnd()
        }
    }
}
