/*
 * Composes the TV app's whole screen from remembered states that the tab, detail, update and
 * back-handling objects share by reference. At most one full-screen layer is drawn per
 * composition, checked in order: a gate screen, the update overlay, the player, then the
 * sidebar-and-content layout with detail, QR login, dialogs and toast above it. Effects at start
 * run the version check, focus the sidebar and read the manifest's channel switches. Effects keyed
 * on resumeNonce resume a pending install and refresh the account. Back and install-result
 * handlers are re-registered with the activity after each composition.
 */
package app.tv.cinema

import android.content.Intent
import androidx.compose.animation.AnimatedContent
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.CinemaTab
import app.tv.ContentType
import app.tv.GateResult
import app.tv.SettingsRepository
import app.tv.TvUpdater
import app.tv.gate.TvGateAction
import app.tv.ui.TvColors
import app.tv.ui.TvDeviceBannedScreen
import app.tv.ui.TvDialog
import app.tv.ui.ForceUpdateOverlay
import app.tv.ui.TvFilterPill
import app.tv.ui.TvFocusableSurface
import app.tv.ui.TvKillSwitchScreen
import app.tv.ui.TvPlaybackLaunchRequest
import app.tv.ui.TvPlayerScreen
import app.tv.ui.TvLiquidGlass
import app.tv.ui.GradientCacheDrawer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sidebar labels; only the second tab depends on the content type.
 */
internal fun CinemaTab.title(type: ContentType): String = when (this) {
    CinemaTab.HOME -> "首页"
    // Anime shows the schedule label and every other type the rankings label, so switching to
    // MAINLAND renames this tab.
    CinemaTab.SCHEDULE_OR_RANKINGS -> if (type == ContentType.ANIME) "时间表" else "排行榜"
    CinemaTab.CATALOG -> "片库"
    CinemaTab.SEARCH -> "搜索"
    CinemaTab.LIBRARY -> "我的"
    CinemaTab.SETTINGS -> "设置"
}

/**
 * The Compose root the activity starts: a sidebar with the account, the content types and the
 * tabs beside the tab's screen, with the title detail, the player, QR login, gate screens and the
 * dialogs above them. Back goes through UpdateStateMachine (ExitActionResolver): it closes what is open, returns focus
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
    // The app opens on HOME; focusing a tab in the sidebar selects it.
    val tab = remember { mutableStateOf(CinemaTab.HOME) }
    val type = remember { mutableStateOf(ContentType.ANIME) }
    // Loaded once at first composition; the resume effect further down replaces it when the
    // account is logged in.
    val account = remember { mutableStateOf<MemberAccount>(repository.loadProfile()) }
    // Loaded once; every later assignment is pushed to the repository by the effect keyed on this
    // value.
    val settings = remember { mutableStateOf(settingsRepository.loadSettings()) }
    // Holds the series whose detail is open; a non-null value shows the detail overlay above the
    // layout.
    val selected = remember { mutableStateOf<Any?>(null) }
    // A non-null request replaces the whole layout with the player until LaunchResetAction clears
    // it.
    val launch = remember { mutableStateOf<TvPlaybackLaunchRequest?>(null) }
    val qrVisible = remember { mutableStateOf(false) }
    val qrPrompt = remember { mutableStateOf("") }
    val loginCount = remember { mutableIntStateOf(0) }
    // A non-null gate takes over the screen before anything else is composed.
    val gate = remember { mutableStateOf<TvGateAction?>(null) }
    // Only GateResult values stored here produce the dialog; handleErrorAction stores policy, VIP
    // and region results.
    val dialogGate = remember { mutableStateOf<Any?>(null) }
    val exitDialog = remember { mutableStateOf(false) }
    // Zero means no exit hint is pending.
    val exitHintAt = remember { mutableLongStateOf(0L) }
    val exitHintVisible = remember { mutableStateOf(false) }
    val playerBackAt = remember { mutableLongStateOf(0L) }
    val playerBackHintVisible = remember { mutableStateOf(false) }
    val playerControlsFocused = remember { mutableStateOf(false) }
    val playerFullscreen = remember { mutableStateOf(false) }
    val blockedBackCount = remember { mutableIntStateOf(0) }
    val contentFocused = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val sidebarFocus = remember { FocusRequester() }
    val contentFocus = remember { FocusRequester() }
    val typeFocus = remember { FocusRequester() }
    // All three channels stay enabled until a manifest is read, so a failed fetch leaves every
    // pill available.
    val channels = remember { mutableStateOf<Any?>(app.tv.ChannelAvailability(true, true, true)) }
    // No gate check runs apart from the screens' own requests: the gate state is loaded from the start.
    val gateLoaded = remember { mutableStateOf(true) }
    // gateError and gatePending are only handed to the back state machine.
    val gateError = remember { mutableStateOf<String?>(null) }
    val gatePending = remember { mutableStateOf<Any?>(null) }
    // Restarts whenever a different settings object is assigned, and also runs once at start, so
    // the repository always holds the latest market and locale.
    LaunchedEffect(settings.value) { repository.applySettings(settings.value) }

    val context = LocalContext.current
    // A failed lookup yields null, which makes the version name empty and the version code 0.
    val packageInfo = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull() }
    val versionName = packageInfo?.versionName.orEmpty()
    // The Int versionCode is deprecated since API 28 but still readable; it is widened to Long for
    // the manifest comparison.
    @Suppress("DEPRECATION")
    val versionCode = packageInfo?.versionCode?.toLong() ?: 0L
    // Created once, so every holder below shares the same update states across recompositions.
    val updateFlow = remember { TvUpdateFlow(updater, scope, startActivityHandler) }
    // Runs after each successful composition, so the activity always calls the handler of the
    // current updateFlow.
    SideEffect { registerInstallResultHandler { updateFlow.onInstallResult(it) } }
    // The states every tab, the detail overlay and the settings' update check hand on.
    val tabContent = CinemaTabContent(
        contentFocus, repository, settingsRepository, tab, type, selected, gate, selected, playerFullscreen, scope,
        updateFlow.state, updateFlow.visible, versionName, versionCode, updateFlow.status, dialogGate,
        updateFlow.evaluation, updateFlow.apkPath, updateFlow.job, updater, updateFlow.installing,
        updateFlow.defaultInstallerRequested, updateFlow.installerReturns, updateFlow.checking, updateFlow.launcher,
        account, qrPrompt, qrVisible, playerFullscreen, message, qrVisible, settings, loginCount,
    )
    // Built on every recomposition from the same shared states, so it reads current values and
    // never stale copies.
    val detailContent = CinemaRootContent(
        selected, repository, type, selected, launch, gate, selected, playerFullscreen, scope, updateFlow.state,
        updateFlow.visible, versionName, versionCode, updateFlow.status, dialogGate, updateFlow.evaluation,
        updateFlow.apkPath, updateFlow.job, updater, updateFlow.installing, updateFlow.defaultInstallerRequested,
        updateFlow.installerReturns, updateFlow.checking, updateFlow.launcher, account, qrPrompt, qrVisible,
        playerFullscreen, message,
    )
    // Silent start-up check: with forceUpdate false, a failure leaves the status line unchanged
    // and no "up to date" text is written; only a mandatory update opens the overlay.
    LaunchedEffect(Unit) {
        checkTvVersion(
            scope, updateFlow.state, updateFlow.visible, repository, versionName, versionCode, updateFlow.status,
            dialogGate, type, gate, updateFlow.evaluation, updateFlow.apkPath, updateFlow.job, updater,
            updateFlow.installing, updateFlow.defaultInstallerRequested, updateFlow.installerReturns,
            updateFlow.checking, updateFlow.launcher, forceUpdate = false,
        )
    }
    // Back from the system's install-permission page: go on with the install once it is granted.
    LaunchedEffect(resumeNonce) {
        // resumeNonce changes on each return to the foreground; the install continues only if it
        // stopped for the permission and the permission is now granted. Otherwise nothing happens.
        if (updateFlow.state.value.stage is app.tv.UpdateStage.PermissionRequired && updater.canRequestPackageInstalls()) updateFlow.install()
    }

    // Remembered so that the gate screens and the exit dialog keep one callback.
    val exitApp = remember { ExitAppBinding(finishActivity, exitHintVisible, exitHintAt, updateFlow.job, updateFlow.job, selected) }
    // Rebuilt on each composition with the current states; the back lambda below always calls the
    // latest instance.
    val backMachine = UpdateStateMachine(
        repository, updateFlow.state, updateFlow.checking, updateFlow.job, updateFlow.job, gateLoaded, gateError, gate,
        gatePending, exitDialog, dialogGate, qrVisible, selected, launch, playerControlsFocused, playerBackAt,
        contentFocused, exitHintAt, playerFullscreen, exitHintVisible, finishActivity, selected, qrPrompt, account,
        blockedBackCount, playerBackHintVisible, sidebarFocus,
    )
    // rememberUpdatedState lets the handler registered once with the activity see the newest
    // lambda without being registered again.
    val onBack by rememberUpdatedState {
        // A full-screen update the user started closes like a dialog; the rest is the state machine's.
        if (!(updateFlow.visible.value && updateFlow.dismiss())) backMachine()
    }
    SideEffect { registerBackHandler { onBack() } }
    // Setting the hint visible starts a 2000 ms timer that hides it; if the flag changes earlier,
    // the effect restarts and the old timer is cancelled.
    LaunchedEffect(exitHintVisible.value) {
        if (exitHintVisible.value) {
            delay(2000)
            exitHintVisible.value = false
        }
    }
    // Back in the foreground: the account may have changed on the phone.
    LaunchedEffect(resumeNonce) {
        // A failed refresh keeps the previous account; a logged-out account is never refreshed.
        if (account.value.loggedIn) runCatching { account.value = repository.refreshAccount() }
    }
    // Gives the first sidebar tab focus once the layout exists.
    LaunchedEffect(Unit) { DelayedFocusCoroutine(sidebarFocus) }
    // The manifest's switches: a channel turned off leaves the pills (the current one moves on), and
    // a closed service shows its gate through the code's own service-closed mapping.
    LaunchedEffect(Unit) {
        // The ABI is chosen from the device's supported list. On failure or a null manifest the
        // effect ends, so channels stay all enabled and no gate is set.
        val manifest = runCatching { repository.fetchManifest(app.tv.InstallUtils.selectAbi(android.os.Build.SUPPORTED_ABIS)) }.getOrNull() ?: return@LaunchedEffect
        channels.value = manifest.channels
        type.value = app.tv.ChannelSelector.INSTANCE.coerceChannel(type.value, manifest.channels)
        // The closed notice and landing URL come from the manifest, so the gate screen shows the
        // server's text.
        if (!manifest.serviceEnabled) gate.value = TvGateAction.from(app.tv.ErrorMapper.INSTANCE.toErrorResultFromCode(503, "tv_service_closed", manifest.closedNotice, 0L, "", manifest.appLandingUrl, ""))
    }

    // Gate screens come first and return, so neither the update overlay nor the player can cover
    // them.
    val currentGate = gate.value
    if (currentGate != null) {
        // Clearing the gate lets the root compose again; the gate reappears only if a later result
        // sets it.
        val recheck: () -> Unit = { gate.value = null }
        when (currentGate) {
            is TvGateAction.DeviceBanned -> {
                // Only the ends of the device fingerprint are shown.
                val id = app.session.DeviceFingerprint.INSTANCE.fingerprint
                // For example, a 10-character id ABCDEFGHIJ shows as ABCD****GHIJ; an id of 8
                // characters or fewer shows only ****.
                val masked = if (id.length > 8) id.take(4) + "****" + id.takeLast(4) else "****"
                TvDeviceBannedScreen(currentGate, masked, recheck, exitApp, exitHintVisible.value)
            }
            is TvGateAction.KillSwitch -> TvKillSwitchScreen(currentGate, recheck, exitApp, exitHintVisible.value)
        }
        return
    }
    // Checked before the player, so a visible update covers playback.
    if (updateFlow.visible.value) {
        ForceUpdateOverlay(
            state = updateFlow.state.value,
            currentVersionName = versionName,
            onRetryDownload = updateFlow::start,
            onGrantInstallPermission = updateFlow::grantPermission,
            // "Launch the system installer again" goes through the installer intents; "use the session install" through the session.
            onResumeInstall = updateFlow::installWithIntent,
            onUseSessionInstall = updateFlow::install,
            onExit = exitApp,
            exitHintVisible = exitHintVisible.value,
        )
        return
    }
    // Kept as a lambda so the same overlay can be drawn above both the player and the main layout.
    val qrOverlay: @Composable () -> Unit = {
        AnimatedVisibility(qrVisible.value, enter = fadeIn(), exit = fadeOut()) {
            QrLoginContent(repository, qrPrompt, scope, qrVisible, account, loginCount, message).renderQrLoginContent(this)
        }
    }
    val request = launch.value
    // The player replaces the layout; the QR overlay is drawn over it so a login requested from
    // playback is visible.
    if (request != null) {
        Box(Modifier.fillMaxSize()) {
        TvPlayerScreen(
            request = request,
            repository = repository,
            settings = settings.value,
            onSettingsChanged = remember { ApplySettingsAction(settingsRepository, repository, settings) },
            onRequestLogin = { ShowPanelAction(qrVisible)() },
            onExit = remember { LaunchResetAction(launch) },
        )
        // Leaving the player gives the focus back to the screen it was started from.
        DisposableEffect(Unit) { onDispose { scope.launch { DelayedFocusCoroutine(contentFocus) } } }
        qrOverlay()
        }
        return
    }

    // Main layout: the gradient is drawn with cached drawing, so it is only rebuilt when the size
    // changes.
    Box(Modifier.fillMaxSize().background(TvLiquidGlass.BackgroundBase).drawWithCache(GradientCacheDrawer)) {
        // Captured so the key handlers and tab actions can use the root box's scope.
        val rootScope = this
        Row(Modifier.fillMaxSize()) {
            // Sidebar: account, content types, tabs. Right moves into the screen.
            Column(
                modifier = Modifier.width(220.dp).fillMaxHeight().background(TvColors.panelBackground)
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .onPreviewKeyEvent(RightKeyFocusHandler(rootScope, contentFocus, typeFocus, contentFocused)),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The account chip: settings when logged in, QR login otherwise.
                TvFocusableSurface(onClick = remember { OpenSettingsAction(account, tab, qrPrompt, qrVisible) }, modifier = Modifier.fillMaxWidth()) {
                    // Remembered per repository, so the chip's content lambda is not rebuilt on
                    // each recomposition.
                    remember(repository) { LoginButtonContent(repository, account) }(this, it)
                }
                Spacer(Modifier.height(6.dp))
                // Tabs follow enum declaration order; only index 0, HOME, carries sidebarFocus,
                // which takes focus at start and is where focus returns.
                CinemaTab.entries.forEachIndexed { index, t ->
                    TvFocusableSurface(
                        onClick = SwitchTabAction(t, tab, rootScope, contentFocus, typeFocus, contentFocused),
                        modifier = Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(sidebarFocus) else Modifier),
                        selected = tab.value == t,
                        onFocused = { tab.value = t },
                    ) {
                        TvSurfaceContent(tab.value == t, t, type)(this, it)
                    }
                }
            }
            // Weight 1f fills the width beside the 220 dp sidebar; hasFocus is true while any
            // descendant is focused, and that keeps contentFocused current.
            Box(
                Modifier.weight(1f).fillMaxHeight().padding(horizontal = 24.dp, vertical = 20.dp)
                    .onFocusChanged { contentFocused.value = it.hasFocus },
            ) {
                Column {
                    // The content-type capsule above the screen: Down enters the screen, Left from
                    // the first pill returns to the sidebar.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(start = 10.dp, bottom = 10.dp)) {
                        // Index 0 is the first enabled channel, not always ANIME, so typeFocus
                        // follows whichever pill comes first after the manifest is applied.
                        app.tv.ChannelSelector.INSTANCE.enabledChannels(channels.value as app.tv.ChannelAvailability).forEachIndexed { index, t ->
                            TvFilterPill(
                                t.label(), type.value == t, remember(t) { SetSelectedItemAction(t, type) },
                                modifier = (if (index == 0) Modifier.focusRequester(typeFocus) else Modifier)
                                    .onPreviewKeyEvent(FocusKeyMoveHandler(index, rootScope, contentFocus, contentFocused, this, sidebarFocus)),
                            )
                        }
                    }
                    // The key pair changes when either the tab or the type changes, and either
                    // change animates to new content.
                    AnimatedContent(tab.value to type.value, transitionSpec = ContentTransitionSpec, label = "tab") {
                        tabContent.renderTabContent(this, it)
                    }
                }
            }
        }
        // Drawn after the row, so the detail covers the sidebar and the content.
        AnimatedVisibility(selected.value != null, enter = fadeIn(), exit = fadeOut()) {
            detailContent.renderCinemaContent(this)
        }
        // Composed after the detail, so QR login appears above it.
        qrOverlay()
        val dialog = dialogGate.value
        if (dialog is GateResult) {
            // Any other GateResult would show an empty text; handleErrorAction only stores the
            // three kinds listed here.
            val text = when (dialog) {
                is GateResult.PolicyLimit -> dialog.message
                is GateResult.VipGate -> dialog.message
                is GateResult.RegionBlocked -> dialog.notice
                else -> ""
            }
            TvDialog(onDismissRequest = remember { ClearPendingItem(dialogGate) }, title = "提示") {
                ChannelDialogContent(text, dialog, dialogGate, channels, type).renderChannelDialog(this)
            }
        }
        // Shown by the back state machine when it asks before leaving.
        if (exitDialog.value) {
            TvDialog(onDismissRequest = remember { HideDialogAction(exitDialog) }, title = "退出应用") {
                ExitDialogContent(exitApp, exitDialog).renderExitDialog(this)
            }
        }
        val toast = message.value
        if (toast != null) {
            // Keyed on the text: a new message restarts the 2500 ms timer, while assigning an
            // equal string during the display does not extend it.
            LaunchedEffect(toast) {
                delay(2500)
                message.value = null
            }
            // The 999 dp corner radius fully rounds the ends of the toast at any text length.
            Text(
                toast, color = TvColors.textPrimary, fontSize = 18.sp,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 24.dp)
                    .background(TvColors.cardBackground, RoundedCornerShape(999.dp)).padding(horizontal = 20.dp, vertical = 10.dp),
            )
        }
    }
}
