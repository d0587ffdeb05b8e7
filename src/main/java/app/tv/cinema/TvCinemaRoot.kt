package app.tv.cinema

import android.content.Intent
import android.os.SystemClock
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.CinemaTab
import app.tv.ContentType
import app.tv.ExitActionResolver
import app.tv.GateResult
import app.tv.OverlayAction
import app.tv.SettingsRepository
import app.tv.TvUpdater
import app.tv.gate.TvGateAction
import app.tv.ui.AccountAvatar
import app.tv.ui.CatalogView
import app.tv.ui.TitleDetailOverlay
import app.tv.ui.TvActionButton
import app.tv.ui.TvColors
import app.tv.ui.TvDeviceBannedScreen
import app.tv.ui.TvDialog
import app.tv.ui.ForceUpdateOverlay
import app.tv.ui.TvFilterPill
import app.tv.ui.TvFocusableSurface
import app.tv.ui.TvGateExitBackHintToast
import app.tv.ui.TvHomeView
import app.tv.ui.TvKillSwitchScreen
import app.tv.ui.TvLibraryView
import app.tv.ui.TvPlaybackLaunchRequest
import app.tv.ui.TvPlayerScreen
import app.tv.ui.TvPosterCardModel
import app.tv.ui.TvSettingsView
import app.tv.ui.TvLiquidGlass
import app.tv.ui.GradientCacheDrawer
import app.tv.ui.searchView
import app.tv.ui.showScheduleOrRankings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun CinemaTab.label(type: ContentType): String = when (this) {
    CinemaTab.HOME -> "首页"
    CinemaTab.SCHEDULE_OR_RANKINGS -> if (type == ContentType.ANIME) "时间表" else "排行榜"
    CinemaTab.CATALOG -> "片库"
    CinemaTab.SEARCH -> "搜索"
    CinemaTab.LIBRARY -> "我的"
    CinemaTab.SETTINGS -> "设置"
}

/**
 * The Compose root the activity starts: a sidebar with the account, the content types and the
 * tabs beside the tab's screen, with the title detail, the player, QR login, gate screens and the
 * dialogs above them. Back goes through ExitActionResolver: it closes what is open, returns focus
 * to the sidebar, then asks before leaving; on a gate two presses within 2 s leave the app.
 */
@Composable
fun launchInstall(
    repository: ContentRepository,
    settingsRepository: SettingsRepository,
    updater: TvUpdater,
    installResultAction: String,
    scope: CoroutineScope,
    resumeNonce: Int,
    registerBackHandler: (() -> Unit) -> Unit,
    registerInstallResultHandler: ((Intent) -> Unit) -> Unit,
    startActivityHandler: (Intent) -> Boolean,
    finishActivity: () -> Unit,
) {
    val tab = remember { mutableStateOf(CinemaTab.HOME) }
    val type = remember { mutableStateOf(ContentType.ANIME) }
    val account = remember { mutableStateOf<MemberAccount>(repository.loadProfile()) }
    val settings = remember { mutableStateOf(settingsRepository.loadSettings()) }
    val selected = remember { mutableStateOf<Any?>(null) }
    val launch = remember { mutableStateOf<TvPlaybackLaunchRequest?>(null) }
    val qrVisible = remember { mutableStateOf(false) }
    val qrPrompt = remember { mutableStateOf("") }
    val loginCount = remember { mutableIntStateOf(0) }
    val gate = remember { mutableStateOf<TvGateAction?>(null) }
    val dialogGate = remember { mutableStateOf<Any?>(null) }
    val exitDialog = remember { mutableStateOf<Any?>(false) }
    val exitHintAt = remember { mutableLongStateOf(0L) }
    val exitHintVisible = remember { mutableStateOf(false) }
    val playerBackAt = remember { mutableLongStateOf(0L) }
    val contentFocused = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val sidebarFocus = remember { FocusRequester() }
    val contentFocus = remember { FocusRequester() }
    val typeFocus = remember { FocusRequester() }
    val installPlan = remember { mutableStateOf<Any?>(ContentType.ANIME) }
    val channels = remember { mutableStateOf<Any?>(app.tv.ChannelAvailability(true, true, true)) }
    // The channel dialog switches the channel through installPlan.
    LaunchedEffect(installPlan.value) { type.value = installPlan.value as ContentType }

    val context = LocalContext.current
    val packageInfo = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull() }
    @Suppress("DEPRECATION")
    val updateFlow = remember {
        TvUpdateFlow(repository, updater, scope, installResultAction, startActivityHandler, packageInfo?.versionCode?.toLong() ?: 0L)
    }
    SideEffect { registerInstallResultHandler { updateFlow.onInstallResult(it) } }
    LaunchedEffect(Unit) { updateFlow.check(false) }
    // Back from the system's install-permission page: go on with the install once it is granted.
    LaunchedEffect(resumeNonce) {
        if (updateFlow.state.value.stage is app.tv.UpdateStage.PermissionRequired && updater.canRequestPackageInstalls()) updateFlow.install()
    }
    val mandatoryUpdate = updateFlow.visible.value && updateFlow.evaluation.value?.isMandatory == true

    // Every screen reports its failures here: full-screen gates, login, or a dialog.
    val onError: (GateResult) -> Unit = { result ->
        when (result) {
            is GateResult.DeviceBanned, is GateResult.KillSwitch -> gate.value = TvGateAction.from(result)
            is GateResult.RequireQrLogin -> qrVisible.value = true
            is GateResult.RequireForceUpdate -> updateFlow.check(false)
            is GateResult.PolicyLimit, is GateResult.VipGate, is GateResult.RegionBlocked -> dialogGate.value = result
            else -> Unit
        }
    }
    val exitApp: () -> Unit = {
        exitHintVisible.value = false
        finishActivity()
    }
    val onBack by rememberUpdatedState {
        val now = SystemClock.elapsedRealtime()
        val action = ExitActionResolver.INSTANCE.resolve(
            gate.value is TvGateAction.DeviceBanned, gate.value is TvGateAction.KillSwitch || mandatoryUpdate,
            exitDialog.value == true || updateFlow.visible.value || qrVisible.value || dialogGate.value != null || (launch.value == null && selected.value != null),
            launch.value != null, false, playerBackAt.longValue, now,
            contentFocused.value, exitHintAt.longValue, false,
        )
        when (action) {
            is OverlayAction.ExitApp -> exitApp()
            is OverlayAction.ShowExitGateHint -> {
                exitHintAt.longValue = now
                exitHintVisible.value = true
            }
            is OverlayAction.CloseModal -> when {
                exitDialog.value == true -> exitDialog.value = false
                updateFlow.visible.value -> updateFlow.dismiss()
                qrVisible.value -> qrVisible.value = false
                dialogGate.value != null -> dialogGate.value = null
                else -> selected.value = null
            }
            is OverlayAction.ExitPlayer -> {
                playerBackAt.longValue = 0L
                launch.value = null
            }
            is OverlayAction.ShowExitPlayerHint -> playerBackAt.longValue = now
            is OverlayAction.ReturnFocusToSidebar -> {
                contentFocused.value = false
                runCatching { sidebarFocus.requestFocus() }
            }
            is OverlayAction.ShowExitAppConfirm -> exitDialog.value = true
            else -> Unit
        }
    }
    SideEffect { registerBackHandler { onBack() } }
    LaunchedEffect(exitHintVisible.value) {
        if (exitHintVisible.value) {
            delay(2000)
            exitHintVisible.value = false
        }
    }
    // Back in the foreground: the account may have changed on the phone.
    LaunchedEffect(resumeNonce) {
        if (account.value.loggedIn) runCatching { account.value = repository.refreshAccount() }
    }
    LaunchedEffect(Unit) { runCatching { sidebarFocus.requestFocus() } }

    val currentGate = gate.value
    if (currentGate != null) {
        val recheck: () -> Unit = { gate.value = null }
        when (currentGate) {
            is TvGateAction.DeviceBanned -> {
                // Only the ends of the device fingerprint are shown.
                val id = app.session.DeviceFingerprint.INSTANCE.fingerprint
                val masked = if (id.length > 8) id.take(4) + "****" + id.takeLast(4) else "****"
                TvDeviceBannedScreen(currentGate, masked, recheck, exitApp, exitHintVisible.value)
            }
            is TvGateAction.KillSwitch -> TvKillSwitchScreen(currentGate, recheck, exitApp, exitHintVisible.value)
        }
        return
    }
    if (updateFlow.visible.value) {
        ForceUpdateOverlay(
            state = updateFlow.state.value,
            currentVersionName = packageInfo?.versionName.orEmpty(),
            onRetryDownload = updateFlow::start,
            onGrantInstallPermission = updateFlow::grantPermission,
            onResumeInstall = updateFlow::install,
            onUseSessionInstall = updateFlow::installWithIntent,
            onExit = exitApp,
            exitHintVisible = exitHintVisible.value,
        )
        return
    }
    val qrOverlay: @Composable () -> Unit = {
        AnimatedVisibility(qrVisible.value, enter = fadeIn(), exit = fadeOut()) {
            QrLoginContent(repository, qrPrompt, scope, qrVisible, account, loginCount, message).renderQrLoginContent(this)
        }
    }
    val request = launch.value
    if (request != null) {
        Box(Modifier.fillMaxSize()) {
        TvPlayerScreen(
            request = request,
            repository = repository,
            settings = settings.value,
            onSettingsChanged = {
                settingsRepository.saveSettings(it)
                settings.value = it
            },
            onRequestLogin = { qrVisible.value = true },
            onExit = remember { LaunchResetAction(launch) },
        )
        qrOverlay()
        }
        return
    }

    Box(Modifier.fillMaxSize().background(TvLiquidGlass.BackgroundBase).drawWithCache(GradientCacheDrawer)) {
        val rootScope = this
        Row(Modifier.fillMaxSize()) {
            // Sidebar: account, content types, tabs. Right moves into the screen.
            Column(
                modifier = Modifier.width(220.dp).fillMaxHeight().background(TvColors.panelBackground)
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .onPreviewKeyEvent(RightKeyFocusHandler(rootScope, contentFocus, typeFocus, contentFocused)),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val acc = account.value
                // The account chip: settings when logged in, QR login otherwise.
                TvFocusableSurface(onClick = {
                    if (acc.loggedIn) tab.value = CinemaTab.SETTINGS else qrVisible.value = true
                }, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    AccountAvatar(acc.avatarUrl, acc.avatarFallbackUrl, acc.nickname, acc.vipActive, repository.avatarLoader())
                    Column {
                        Text(if (acc.loggedIn) acc.nickname else "游客", color = TvColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        Text(if (acc.loggedIn) acc.vipLabel.ifEmpty { "普通会员" } else "点击扫码登录", color = TvColors.textMuted, fontSize = 14.sp, maxLines = 1)
                    }
                }
                }
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ContentType.entries.forEachIndexed { index, t ->
                        TvFilterPill(
                            t.label(), type.value == t, { type.value = t; installPlan.value = t },
                            modifier = if (index == 0) Modifier.focusRequester(typeFocus) else Modifier,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                CinemaTab.entries.forEachIndexed { index, t ->
                    TvActionButton(
                        t.label(type.value), SwitchTabAction(t, tab, rootScope, contentFocus, typeFocus, contentFocused),
                        modifier = Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(sidebarFocus) else Modifier),
                        selected = tab.value == t,
                        onFocused = { tab.value = t },
                    )
                }
            }
            Box(
                Modifier.weight(1f).fillMaxHeight().padding(horizontal = 24.dp, vertical = 20.dp)
                    .onFocusChanged { contentFocused.value = it.hasFocus },
            ) {
                val select = remember { AssignStateUpdater(selected) }
                val login = remember { ShowPanelAction(qrVisible) }
                when (tab.value) {
                    CinemaTab.HOME -> TvHomeView(type.value, repository, select, select, onError, login, contentFocus)
                    CinemaTab.SCHEDULE_OR_RANKINGS -> showScheduleOrRankings(
                        type.value, repository, settings.value.intlMarket, settings.value.intlLocale,
                        { message.value = it }, select, onError, remember { ApplyTrueAction(qrVisible) }, contentFocus,
                    )
                    CinemaTab.CATALOG -> CatalogView(type.value, repository, select, onError, remember { ShowLoadingAction(qrVisible) }, contentFocus)
                    CinemaTab.SEARCH -> searchView(
                        type.value, repository, settingsRepository, remember { StateAssignHandler(selected) }, onError,
                        remember { ShowLoadingActionAlt(qrVisible) }, contentFocus,
                    )
                    CinemaTab.LIBRARY -> TvLibraryView(
                        type.value, account.value, repository, remember { ShowQrLoginPrompt(qrPrompt, qrVisible) },
                        remember { StateAssignHandlerAlt(selected) }, onError, remember { SetFlagTrueAction(qrVisible) }, contentFocus,
                    )
                    CinemaTab.SETTINGS -> TvSettingsView(
                        accountState = account.value,
                        settings = settings.value,
                        repo = repository,
                        onApplySettings = {
                            settingsRepository.saveSettings(it)
                            settings.value = it
                        },
                        onNotifyAuthReset = remember { ResetAndFlagAction(qrPrompt, qrVisible) },
                        onLogout = {
                            scope.launch {
                                runCatching { repository.logOut() }
                                account.value = repository.loadProfile()
                            }
                        },
                        onStartDeviceSelection = { updateFlow.check(true) },
                        installLog = updateFlow.status.value,
                        onRequestLogin = login,
                        startUpdateProcess = if (updateFlow.evaluation.value?.isUpdateAvailable == true) updateFlow::start else null,
                        isUpdateEvaluated = updateFlow.evaluation.value != null,
                        focusTarget = contentFocus,
                    )
                }
            }
        }
        val series = selected.value as TvPosterCardModel?
        if (series != null) {
            TitleDetailOverlay(type.value, series, repository, remember { LaunchRequestHandler(selected, launch) }, onError, remember { ClearSelectionAction(selected) }, null)
        }
        qrOverlay()
        val dialog = dialogGate.value
        if (dialog is GateResult) {
            val text = when (dialog) {
                is GateResult.PolicyLimit -> dialog.message
                is GateResult.VipGate -> dialog.message
                is GateResult.RegionBlocked -> dialog.notice
                else -> ""
            }
            TvDialog(onDismissRequest = remember { ClearPendingItem(dialogGate) }, title = "提示") {
                ChannelDialogContent(text, dialog, dialogGate, channels, installPlan).renderChannelDialog(this)
            }
        }
        if (exitDialog.value == true) {
            TvDialog(onDismissRequest = remember { HideDialogAction(exitDialog) }, title = "退出应用") {
                ExitDialogContent(exitApp, exitDialog).renderExitDialog(this)
            }
        }
        val toast = message.value
        if (toast != null) {
            LaunchedEffect(toast) {
                delay(2500)
                message.value = null
            }
            Text(
                toast, color = TvColors.textPrimary, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
                    .background(TvColors.cardBackground, RoundedCornerShape(999.dp)).padding(horizontal = 20.dp, vertical = 10.dp),
            )
        }
    }
}
