/*
 * Binds one UpdateEvaluation and the update-flow state holders into a no-argument callback that
 * runs runTvUpdateStep.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ContentType
import app.tv.ForceUpdateUiState
import app.tv.GateResult
import app.tv.TvUpdater
import app.tv.UpdateEvaluation
import app.tv.gate.TvGateAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The evaluation is fixed when this object is built; each invoke reuses that same value.
 */
internal class StartSessionAction(
    private val update: UpdateEvaluation,
    private val sessionState: MutableState<ForceUpdateUiState>,
    private val deviceInfoState: MutableState<String>,
    private val keywordState: MutableState<Boolean>,
    private val cacheIndex: CoroutineScope,
    private val attemptsState: MutableState<Job?>,
    private val tvUpdater: TvUpdater,
    private val pendingState: MutableState<Boolean>,
    private val selectedState: MutableState<Boolean>,
    private val indexState: MutableIntState,
    private val regionState: MutableState<Boolean>,
    private val onSelect: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The evaluation goes last, after the states, in runTvUpdateStep's parameter order.
        runTvUpdateStep(sessionState, deviceInfoState, keywordState, cacheIndex, attemptsState, tvUpdater, pendingState, selectedState, indexState, regionState, onSelect, update)
    }
}
