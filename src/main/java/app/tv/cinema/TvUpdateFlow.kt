package app.tv.cinema

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import app.repo.ContentRepository
import app.tv.ForceUpdateUiState
import app.tv.InstallResult
import app.tv.TvUpdater
import app.tv.UpdateEvaluation
import app.tv.UpdateEvaluator
import app.tv.UpdateStage
import app.tv.UpdateStateReducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

/**
 * The update steps of the root: check the manifest, and for an update the user starts or the
 * server makes mandatory, download, verify and hand the package to the system installer. The
 * stages are kept in [state] the way ForceUpdateOverlay shows them.
 */
class TvUpdateFlow(
    private val repository: ContentRepository,
    private val updater: TvUpdater,
    private val scope: CoroutineScope,
    private val installResultAction: String,
    private val startActivityHandler: (Intent) -> Boolean,
    private val currentVersionCode: Long,
) {
    val evaluation = mutableStateOf<UpdateEvaluation?>(null)
    val state = mutableStateOf(ForceUpdateUiState(null, UpdateStage.Idle.INSTANCE, false, 0))
    /** Shown full-screen while true: a mandatory update, or one the user started. */
    val visible = mutableStateOf(false)
    val status = mutableStateOf("")
    private var job: Job? = null
    private var apk: File? = null

    fun check(userRequested: Boolean) {
        if (job?.isActive == true) return
        job = scope.launch {
            if (userRequested) status.value = "正在检查更新..."
            try {
                val manifest = repository.fetchManifest(Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
                val result = UpdateEvaluator.INSTANCE.evaluate(manifest, currentVersionCode, false)
                evaluation.value = result
                status.value = if (result.isUpdateAvailable) "发现新版本 ${result.targetVersionName}" else if (userRequested) "当前已是最新版本" else ""
                if (result.isMandatory && result.isUpdateAvailable) {
                    state.value = UpdateStateReducer.INSTANCE.onEvaluated(state.value, result)
                    visible.value = true
                    if (state.value.stage is UpdateStage.Downloading) download()
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                if (userRequested) status.value = e.message ?: "检查更新失败，请稍后重试"
            }
        }
    }

    /** Starts (or restarts) the download of the evaluated update. */
    fun start() {
        val result = evaluation.value ?: return
        visible.value = true
        state.value = UpdateStateReducer.INSTANCE.startDownload(ForceUpdateUiState(result, UpdateStage.Idle.INSTANCE, true, state.value.attemptCount))
        download()
    }

    private fun download() {
        val result = state.value.evaluation ?: return
        job = scope.launch {
            try {
                val file = updater.downloadApk(result.manifest, true, DownloadProgressListener(scope, state)) {}
                state.value = UpdateStateReducer.INSTANCE.startVerifying(state.value)
                launch(Dispatchers.IO) { updater.verifyApk(file, result.manifest, true) }.join()
                apk = file
                install()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                UpdateFailureCoroutine(e, state)
            }
        }
    }

    /** Hands the verified package to the installer, or asks for the install permission first. */
    fun install() {
        val file = apk ?: return start()
        if (!updater.canRequestPackageInstalls()) {
            state.value = UpdateStateReducer.INSTANCE.requestPermission(state.value, file.absolutePath)
            return
        }
        scope.launch {
            try {
                updater.installApk(file, installResultAction)
                state.value = UpdateStateReducer.INSTANCE.onLaunchingInstaller(state.value, file.absolutePath, "正在拉起系统安装器，请在电视上确认安装")
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                UpdateFailureCoroutine(e, state)
            }
        }
    }

    /** Falls back to the installer intents when the session install is refused. */
    fun installWithIntent() {
        val file = apk ?: return start()
        if (!updater.tryInstallWith(file, startActivityHandler)) {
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
            is InstallResult.Cancelled -> state.value = UpdateStateReducer.INSTANCE.onLaunchingInstaller(state.value, apk?.absolutePath.orEmpty(), result.message)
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
