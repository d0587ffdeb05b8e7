/*
 * Starts an update download by handing downloadUpdate the updater, the shared device and stage
 * state, the last checked release, the dismissal counter, the install-service flag and the
 * installer launcher. The target file is passed as its absolute path string.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.tv.DeviceState
import app.tv.TvUpdater
import java.io.File

internal suspend fun DownloadUpdateCoroutine(
    outputFile: File,
    updater: TvUpdater,
    deviceState: MutableState<DeviceState>,
    lastStartedStage: MutableState<UpdateStage?>,
    lastReleaseChecked: MutableState<ReleaseInfoOld?>,
    dismissed: MutableIntState,
    installServiceConnecting: MutableState<Boolean>,
    installApkLauncher: (Any?) -> Unit,
) {
    downloadUpdate(
        updater = updater,
        deviceState = deviceState,
        lastStartedStage = lastStartedStage,
        lastReleaseChecked = lastReleaseChecked,
        dismissed = dismissed,
        installServiceConnecting = installServiceConnecting,
        installApkLauncher = installApkLauncher,
        outputPath = outputFile.absolutePath,
    )
}
