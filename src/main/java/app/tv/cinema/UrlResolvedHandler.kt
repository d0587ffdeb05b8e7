/*
 * Receives an asset URL once it has been resolved and reruns the TV version check with it. The
 * class only stores the scope, the shared update state, the repository, the current version and
 * the callbacks given at construction. On each call it forwards all of them unchanged to
 * checkTvVersion.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.tv.DeviceState
import app.tv.TvUpdater
import kotlinx.coroutines.CoroutineScope

/**
 * Holders are kept as references, not values, so each call forwards the state as it is at that
 * moment.
 */
internal class UrlResolvedHandler(
    private val scope: CoroutineScope,
    private val deviceState: MutableState<DeviceState>,
    private val stage: MutableState<UpdateStage?>,
    private val repo: ContentRepository,
    private val currentVersionName: String,
    private val currentVersionCode: Long,
    private val lastReleaseChecked: MutableState<ReleaseInfoOld?>,
    private val lastCheckedAt: MutableState<Long?>,
    private val dismissed: MutableState<Boolean>,
    private val playerActive: MutableState<Boolean>,
    private val isInstallingApk: MutableState<Boolean>,
    private val lastDownloadedPath: MutableState<String?>,
    private val error: MutableState<String?>,
    private val tvUpdater: TvUpdater,
    private val lastCheckSucceeded: MutableState<Boolean?>,
    private val installServiceConnecting: MutableState<Boolean>,
    private val installAttemptId: MutableIntState,
    private val lastTvReleaseTag: MutableState<String?>,
    private val onInfo: (Any?) -> Unit,
) : (String) -> Unit {
    override fun invoke(url: String) {
        onUrlResolved(url)
    }

    fun onUrlResolved(url: String) {
        // Passes skipResolve = true together with the URL received; every other argument is the
        // shared holder itself, so whatever checkTvVersion writes lands in state the caller reads.
        checkTvVersion(
            scope = scope,
            deviceState = deviceState,
            stage = stage,
            repo = repo,
            currentVersionName = currentVersionName,
            currentVersionCode = currentVersionCode,
            lastReleaseChecked = lastReleaseChecked,
            lastCheckedAt = lastCheckedAt,
            dismissed = dismissed,
            playerActive = playerActive,
            isInstallingApk = isInstallingApk,
            lastDownloadedPath = lastDownloadedPath,
            error = error,
            tvUpdater = tvUpdater,
            lastCheckSucceeded = lastCheckSucceeded,
            installServiceConnecting = installServiceConnecting,
            installAttemptId = installAttemptId,
            lastTvReleaseTag = lastTvReleaseTag,
            onInfo = onInfo,
            skipResolve = true,
            resolvedAssetUrl = url,
        )
    }
}
