/*
 * Second adapter with the same constructor and forwarding as HandleErrorAction, turning
 * handleErrorAction into a TvErrorAction callback. Each invoke sends the same captured state
 * holders, version values and result callback along with the incoming error. No state is kept
 * between calls beyond those references.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.tv.UpdateEvaluation
import app.tv.TvUpdater
import com.eldetor.tv.core.TvErrorAction
import com.eldetor.tv.data.TvRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Constructor order matches HandleErrorAction exactly. Callers building either class can pass the
 * same positional list.
 */
private class HandleErrorActionV(
    private val contentRepository: TvRepository,
    private val installState: MutableState<InstallStep>,
    private val updateState: MutableState<UpdateEvaluation?>,
    private val errorState: MutableState<String>,
    private val scope: CoroutineScope,
    private val messageState: MutableState<String?>,
    private val progressState: MutableState<Int>,
    private val versionName: String,
    private val versionCode: Long,
    private val titleState: MutableState<String>,
    private val subtitleState: MutableState<String>,
    private val coverState: MutableState<String?>,
    private val badgeState: MutableState<String>,
    private val favoriteState: MutableState<Boolean>,
    private val vipState: MutableState<String>,
    private val updater: TvUpdater,
    private val retryState: MutableState<Boolean>,
    private val dismissState: MutableState<Boolean>,
    private val retryCount: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val onResult: (BootstrapResult) -> Unit,
    private val statusState: MutableState<String>,
    private val detailState: MutableState<String>,
    private val cacheState: MutableState<String>,
    private val flagState: MutableState<Boolean>,
    private val resultState: MutableState<InstallResult>,
) : (TvErrorAction) -> Unit {
    override fun invoke(error: TvErrorAction) {
        // The error is always the final argument. The String and Boolean state holders are each
        // interchangeable by type, so the compiler will not flag a swap. Keep this order matched
        // to handleErrorAction's signature; there, for example, retryState precedes dismissState,
        // and busyState comes after retryCount.
        handleErrorAction(
            contentRepository, installState, updateState, errorState, scope,
            messageState, progressState, versionName, versionCode,
            titleState, subtitleState, coverState, badgeState, favoriteState, vipState,
            updater, retryState, dismissState, retryCount, busyState, onResult,
            statusState, detailState, cacheState, flagState, resultState, error
        )
    }
}
