/*
 * Marks the default installer as requested via setRetryable, then has the updater install the APK
 * at outputPath with its defaults and a fallback message, and returns the updater's Boolean
 * result.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.TvUpdater

internal suspend fun ShowSystemInstallerCoroutine(
    outputPath: String,
    defaultInstallerRequested: MutableState<Boolean>,
    updater: TvUpdater,
    installApkLauncher: (Any?) -> Unit,
    isInstalling: MutableState<Boolean>,
): Boolean {
    defaultInstallerRequested.setRetryable(true)
    return updater.installPackageFileWithDefaults(
        installApkLauncher = installApkLauncher,
        isInstalling = isInstalling,
        outputPath = outputPath,
        fallbackSystemMessage = "系统安装会话受限，已自动切换标准安装器拉起安装。",
    )
}
