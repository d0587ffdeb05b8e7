/*
 * Zero-argument callback that re-runs the version check with a forced update, reusing state
 * holders captured at construction.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.tv.UpdateEvaluation
import app.tv.TvUpdater
import com.eldetor.tv.data.TvRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value checkTvVersion needs, so callers can pass a plain () -> Unit instead of the
 * full argument list.
 */
private class StartPlaybackAction(
    private val scope: CoroutineScope,
    private val installState: MutableState<InstallStep>,
    private val updateState: MutableState<UpdateEvaluation?>,
    private val contentRepository: TvRepository,
    private val versionName: String,
    private val versionCode: Long,
    private val statusState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val titleState: MutableState<String>,
    private val subtitleState: MutableState<String>,
    private val coverState: MutableState<String?>,
    private val badgeState: MutableState<String>,
    private val detailState: MutableState<String>,
    private val updater: TvUpdater,
    private val busyState: MutableState<Boolean>,
    private val retryState: MutableState<Boolean>,
    private val retryCount: MutableIntState,
    private val dismissState: MutableState<Boolean>,
    private val onResult: (BootstrapResult) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Arguments go positionally in checkTvVersion's order. Several share a type, such as the
        // String states and the Boolean busy, retry and dismiss flags, so a swapped pair still
        // compiles. Only forceUpdate is fixed here, always true.
        checkTvVersion(scope, installState, updateState, contentRepository, versionName, versionCode,
            statusState, errorState, titleState, subtitleState, coverState, badgeState, detailState,
            updater, busyState, retryState, retryCount, dismissState, onResult, forceUpdate = true)
    }
}
