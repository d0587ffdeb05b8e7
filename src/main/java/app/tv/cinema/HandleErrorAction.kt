/*
 * Adapts handleErrorAction into a one-argument callback taking a TvErrorAction. Every repository,
 * version value, UI state holder and the result callback are captured once at construction. Each
 * invoke then forwards them all, plus the incoming error, in one call.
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
 * progressState here is MutableState<Int>, not the MutableIntState used elsewhere, so it must
 * match handleErrorAction's declared type.
 */
private class HandleErrorAction(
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
        // Positional forwarding of 26 captured values plus the error. Many share a type:
        // errorState, titleState, subtitleState, badgeState, vipState, statusState, detailState
        // and cacheState are all MutableState<String>. Five Boolean states are likewise
        // interchangeable to the compiler. A reordered argument still compiles, so keep this list
        // aligned with handleErrorAction's parameters. Note that retryCount comes before busyState
        // in this call.
        handleErrorAction(contentRepository, installState, updateState, errorState, scope, messageState, progressState, versionName, versionCode,
            titleState, subtitleState, coverState, badgeState, favoriteState, vipState,
            updater, retryState, dismissState, retryCount, busyState, onResult,
            statusState, detailState, cacheState, flagState, resultState, error)
    }
}
