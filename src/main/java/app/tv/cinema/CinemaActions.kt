package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ContentType
import app.tv.ForceUpdateUiState
import app.tv.GateResult
import app.tv.SettingsRepository
import app.tv.TvUpdater
import app.tv.UpdateEvaluation
import app.tv.UpdateStage
import app.tv.UpdateStateReducer
import app.tv.UserSettings
import app.tv.gate.TvGateAction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

// The root's actions that the tab, detail and settings callbacks forward to, over the root's states:
// secondaryState the full-screen gate, refreshState the gate dialog, authState/authFlag the QR prompt
// and overlay, launchState the toast; the update flow keeps its screen in sessionState (shown while
// keywordState), its status line in logState, the evaluation in evaluationState, the package path
// in deviceInfoState, the running job in attemptsState, and regionState while a check runs.

/** Every screen's failure: a full-screen gate, QR login, an update, a dialog or a toast. */
internal fun handleErrorAction(
    repo: ContentRepository, secondaryState: MutableState<TvGateAction?>, pagingState: MutableState<Any?>,
    filterState: MutableState<Boolean>, cacheIndex: CoroutineScope, sessionState: MutableState<ForceUpdateUiState>,
    keywordState: MutableState<Boolean>, queryKey: String, timestamp: Long, logState: MutableState<String>,
    refreshState: MutableState<Any?>, typeState: MutableState<ContentType>, evaluationState: MutableState<UpdateEvaluation?>,
    deviceInfoState: MutableState<String>, attemptsState: MutableState<Job?>, tvUpdater: TvUpdater,
    pendingState: MutableState<Boolean>, selectedState: MutableState<Boolean>, indexState: MutableIntState,
    regionState: MutableState<Boolean>, onSelect: (Any?) -> Unit, accountState: MutableState<MemberAccount>,
    authState: MutableState<String>, authFlag: MutableState<Boolean>, settingsFlag: MutableState<Boolean>,
    launchState: MutableState<String?>, action: GateResult,
) {
    when (action) {
        is GateResult.DeviceBanned, is GateResult.KillSwitch -> secondaryState.value = TvGateAction.from(action)
        is GateResult.RequireQrLogin -> {
            authState.value = action.message
            authFlag.value = true
        }
        is GateResult.RequireForceUpdate -> checkTvVersion(
            cacheIndex, sessionState, keywordState, repo, queryKey, timestamp, logState, refreshState, typeState,
            secondaryState, evaluationState, deviceInfoState, attemptsState, tvUpdater, pendingState, selectedState,
            indexState, regionState, onSelect, forceUpdate = false, mandatory = true,
        )
        is GateResult.PolicyLimit, is GateResult.VipGate, is GateResult.RegionBlocked -> refreshState.value = action
        is GateResult.ToastOrInline -> showMessage(launchState, action.message)
        else -> Unit
    }
}

/**
 * Checks the manifest against the running version (versionCode [timestamp]). A mandatory update
 * opens the update screen and downloads at once; [forceUpdate] marks a check the user asked for,
 * which reports its outcome in the status line; [mandatory] (the server's 426) makes the update mandatory.
 */
internal fun checkTvVersion(
    cacheIndex: CoroutineScope, sessionState: MutableState<ForceUpdateUiState>, keywordState: MutableState<Boolean>,
    repo: ContentRepository, queryKey: String, timestamp: Long, logState: MutableState<String>,
    refreshState: MutableState<Any?>, typeState: MutableState<ContentType>, secondaryState: MutableState<TvGateAction?>,
    evaluationState: MutableState<UpdateEvaluation?>, deviceInfoState: MutableState<String>, attemptsState: MutableState<Job?>,
    tvUpdater: TvUpdater, pendingState: MutableState<Boolean>, selectedState: MutableState<Boolean>,
    indexState: MutableIntState, regionState: MutableState<Boolean>, onSelect: (Any?) -> Unit, forceUpdate: Boolean,
    mandatory: Boolean = false,
) {
    if (regionState.value || attemptsState.value?.isActive == true) return
    regionState.value = true
    attemptsState.value = cacheIndex.launch {
        if (forceUpdate) logState.value = "正在检查更新..."
        try {
            val result = repo.evaluateUpdate(timestamp, mandatory)
            // Only an available update is kept: the settings offer its install while one is held.
            evaluationState.value = result.takeIf { it.isUpdateAvailable }
            logState.value = if (result.isUpdateAvailable) "发现新版本 ${result.targetVersionName}" else if (forceUpdate) "当前已是最新版本" else ""
            regionState.value = false
            if (result.isMandatory && result.isUpdateAvailable) {
                sessionState.value = UpdateStateReducer.INSTANCE.onEvaluated(sessionState.value, result)
                keywordState.value = true
                if (sessionState.value.stage is UpdateStage.Downloading) {
                    downloadUpdate(cacheIndex, sessionState, deviceInfoState, attemptsState, tvUpdater, pendingState, selectedState, onSelect)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (forceUpdate) logState.value = e.message ?: "检查更新失败，请稍后重试"
        } finally {
            regionState.value = false
        }
    }
}

/** Starts (or restarts) the download of [evaluation] on the update screen. */
internal fun runTvUpdateStep(
    sessionState: MutableState<ForceUpdateUiState>, deviceInfoState: MutableState<String>, keywordState: MutableState<Boolean>,
    cacheIndex: CoroutineScope, attemptsState: MutableState<Job?>, tvUpdater: TvUpdater, pendingState: MutableState<Boolean>,
    selectedState: MutableState<Boolean>, indexState: MutableIntState, regionState: MutableState<Boolean>,
    onSelect: (Any?) -> Unit, evaluation: UpdateEvaluation,
) {
    keywordState.value = true
    sessionState.value = UpdateStateReducer.INSTANCE.startDownload(
        ForceUpdateUiState(evaluation, UpdateStage.Idle.INSTANCE, true, sessionState.value.attemptCount),
    )
    downloadUpdate(cacheIndex, sessionState, deviceInfoState, attemptsState, tvUpdater, pendingState, selectedState, onSelect)
}

/** Downloads and verifies the package of the update screen's evaluation, then installs it. */
internal fun downloadUpdate(
    cacheIndex: CoroutineScope, sessionState: MutableState<ForceUpdateUiState>, deviceInfoState: MutableState<String>,
    attemptsState: MutableState<Job?>, tvUpdater: TvUpdater, pendingState: MutableState<Boolean>,
    selectedState: MutableState<Boolean>, onSelect: (Any?) -> Unit,
) {
    val result = sessionState.value.evaluation ?: return
    attemptsState.value?.cancel()
    attemptsState.value = cacheIndex.launch {
        try {
            // The stage turns to verifying as the updater starts each check of the package; the file
            // it returns has passed them.
            val file = tvUpdater.downloadApk(result.manifest, true, DownloadProgressListener(cacheIndex, sessionState), UpdateStatusRefresher(cacheIndex, sessionState))
            deviceInfoState.value = file.absolutePath
            installUpdate(cacheIndex, sessionState, deviceInfoState, tvUpdater, pendingState, selectedState, onSelect)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UpdateFailureCoroutine(e, sessionState)
        }
    }
}

/** Hands the verified package to the installer, or asks for the install permission first. */
internal fun installUpdate(
    cacheIndex: CoroutineScope, sessionState: MutableState<ForceUpdateUiState>, deviceInfoState: MutableState<String>,
    tvUpdater: TvUpdater, pendingState: MutableState<Boolean>, selectedState: MutableState<Boolean>, onSelect: (Any?) -> Unit,
) {
    val path = deviceInfoState.value
    if (path.isEmpty() || !File(path).isFile) {
        sessionState.value.evaluation?.let { sessionState.value = UpdateStateReducer.INSTANCE.onFailed(sessionState.value, "安装包已失效，请重新下载") }
        return
    }
    if (!tvUpdater.canRequestPackageInstalls()) {
        sessionState.value = UpdateStateReducer.INSTANCE.requestPermission(sessionState.value, path)
        return
    }
    cacheIndex.launch {
        try {
            if (ShowSystemInstallerCoroutine(path, selectedState, tvUpdater, onSelect, pendingState)) {
                sessionState.value = UpdateStateReducer.INSTANCE.onLaunchingInstaller(sessionState.value, path, "正在拉起系统安装器，请在电视上确认安装")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            UpdateFailureCoroutine(e, sessionState)
        }
    }
}

/** Saves the settings, hands them to the repository (international market and locale) and shows them. */
internal fun applySettings(settingsRepository: SettingsRepository, contentRepository: ContentRepository, state: MutableState<UserSettings>, settings: UserSettings) {
    settingsRepository.saveSettings(settings)
    contentRepository.applySettings(settings)
    state.value = settings
}

/** Leaves the app: hides the exit hint, stops the update jobs and drops what cleanup holds. */
internal fun exitAppCleanly(
    onExit: () -> Unit, exitHintVisible: MutableState<Boolean>, exitHintAt: MutableLongState,
    checkJob: MutableState<Job?>, downloadJob: MutableState<Job?>, cleanupState: MutableState<Any?>,
) {
    exitHintVisible.value = false
    exitHintAt.longValue = 0L
    checkJob.value?.cancel()
    checkJob.value = null
    downloadJob.value?.cancel()
    downloadJob.value = null
    cleanupState.value = null
    onExit()
}
