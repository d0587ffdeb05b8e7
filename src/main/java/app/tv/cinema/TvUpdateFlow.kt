package app.tv.cinema

import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.tv.ForceUpdateUiState
import app.tv.InstallResult
import app.tv.TvUpdater
import app.tv.UpdateEvaluation
import app.tv.UpdateStage
import app.tv.UpdateStateReducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.io.File

/**
 * The update states of the root (checked, downloaded and installed by checkTvVersion,
 * runTvUpdateStep and downloadUpdate), and the steps of the update screen's buttons and of the
 * installer's answer. The stages are kept in [state] the way ForceUpdateOverlay shows them.
 */
class TvUpdateFlow(
    private val updater: TvUpdater,
    private val scope: CoroutineScope,
    private val startActivityHandler: (Intent) -> Boolean,
) {
    val evaluation = mutableStateOf<UpdateEvaluation?>(null)
    val state = mutableStateOf(ForceUpdateUiState(null, UpdateStage.Idle.INSTANCE, false, 0))
    /** Shown full-screen while true: a mandatory update, or one the user started. */
    val visible = mutableStateOf(false)
    val status = mutableStateOf("")
    val apkPath = mutableStateOf("")
    val job = mutableStateOf<Job?>(null)
    val checking = mutableStateOf(false)
    val installing = mutableStateOf(false)
    val defaultInstallerRequested = mutableStateOf(false)
    val installerReturns = mutableIntStateOf(0)
    val launcher: (Any?) -> Unit = { (it as? Intent)?.let(startActivityHandler) }

    /** Starts (or restarts) the download of the evaluated update. */
    fun start() {
        val result = evaluation.value ?: return
        StartSessionAction(result, state, apkPath, visible, scope, job, updater, installing, defaultInstallerRequested, installerReturns, checking, launcher)()
    }

    /** Hands the verified package to the installer, or asks for the install permission first. */
    fun install() {
        if (apkPath.value.isEmpty()) return start()
        installUpdate(scope, state, apkPath, updater, installing, defaultInstallerRequested, launcher)
    }

    /** Falls back to the installer intents when the session install is refused. */
    fun installWithIntent() {
        if (apkPath.value.isEmpty()) return start()
        if (!updater.tryInstallWith(File(apkPath.value), startActivityHandler)) {
            state.value = UpdateStateReducer.INSTANCE.onFailed(state.value, "未找到可用的系统安装器，请使用手机扫码获取")
        }
    }

    /** Opens the system page for the install permission. */
    fun grantPermission() {
        updater.getInstallerList().firstOrNull { startActivityHandler(it) }
    }

    /** The installer's answer to a session install. */
    fun onInstallResult(intent: Intent) {
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
        when (val result = TvUpdater.mapInstallStatus(status, message)) {
            is InstallResult.PendingUserAction -> TvUpdater.getInstallIntentExtra(intent)?.let { startActivityHandler(it) }
            is InstallResult.Success -> visible.value = false
            is InstallResult.Failed -> state.value = UpdateStateReducer.INSTANCE.onFailed(state.value, result.message)
            is InstallResult.Cancelled -> state.value = UpdateStateReducer.INSTANCE.onLaunchingInstaller(state.value, apkPath.value, result.message)
            is InstallResult.ManualInstall -> state.value = UpdateStateReducer.INSTANCE.onFailed(state.value, result.message)
        }
    }

    /** Leaving the update screen is only possible while the update is not mandatory. */
    fun dismiss(): Boolean {
        if (evaluation.value?.isMandatory == true) return false
        visible.value = false
        return true
    }
}
