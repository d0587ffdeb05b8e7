/*
 * Binds one UpdateEvaluation and the update-flow state holders into a no-argument callback that
 * runs runTvUpdateStep.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.tv.UpdateEvaluation
import app.tv.TvUpdater
import kotlinx.coroutines.CoroutineScope

/**
 * The evaluation is fixed when this object is built; each invoke reuses that same value.
 */
private class StartSessionAction(
    private val evaluation: UpdateEvaluation,
    private val installState: MutableState<InstallStep>,
    private val updateState: MutableState<UpdateEvaluation?>,
    private val resultState: MutableState<InstallResult>,
    private val scope: CoroutineScope,
    private val statusState: MutableState<String>,
    private val updater: TvUpdater,
    private val busyState: MutableState<Boolean>,
    private val retryState: MutableState<Boolean>,
    private val retryCount: MutableIntState,
    private val dismissState: MutableState<Boolean>,
    private val onResult: (BootstrapResult) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The evaluation goes last, after the states. The same-typed Boolean flags must stay in
        // runTvUpdateStep's parameter order.
        runTvUpdateStep(installState, updateState, resultState, scope, statusState, updater, busyState, retryState, retryCount, dismissState, onResult, evaluation)
    }
}
