/*
 * Turns handleErrorAction into a (GateResult) -> Unit callback. It keeps the repository, the
 * updater, a coroutine scope, many shared Compose states and fixed context values, and hands them
 * over together with each action it receives.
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
 * The state fields are references shared with other code, so each call works on their values at
 * that moment. queryKey and timestamp keep the values given at construction.
 */
internal class ErrorActionDismissHandler(
    private val repo: ContentRepository,
    private val secondaryState: MutableState<TvGateAction?>,
    private val pagingState: MutableState<Any?>,
    private val filterState: MutableState<Boolean>,
    private val cacheIndex: CoroutineScope,
    private val sessionState: MutableState<ForceUpdateUiState>,
    private val keywordState: MutableState<Boolean>,
    private val queryKey: String,
    private val timestamp: Long,
    private val logState: MutableState<String>,
    private val refreshState: MutableState<Any?>,
    private val typeState: MutableState<ContentType>,
    private val evaluationState: MutableState<UpdateEvaluation?>,
    private val deviceInfoState: MutableState<String>,
    private val attemptsState: MutableState<Job?>,
    private val tvUpdater: TvUpdater,
    private val pendingState: MutableState<Boolean>,
    private val selectedState: MutableState<Boolean>,
    private val indexState: MutableIntState,
    private val regionState: MutableState<Boolean>,
    private val onSelect: (Any?) -> Unit,
    private val accountState: MutableState<MemberAccount>,
    private val authState: MutableState<String>,
    private val authFlag: MutableState<Boolean>,
    private val settingsFlag: MutableState<Boolean>,
    private val launchState: MutableState<String?>
) : (GateResult) -> Unit {
    override fun invoke(p1: GateResult) = handleError(p1)

    fun handleError(result: GateResult) {
        // The call is purely positional, and several parameters share a type. A
        // misordered argument would compile yet route the wrong state, so this order must follow
        // handleErrorAction's parameter list, ending with the action.
        handleErrorAction(
            repo, secondaryState, pagingState, filterState, cacheIndex, sessionState, keywordState, queryKey, timestamp, logState, refreshState, typeState, evaluationState, deviceInfoState, attemptsState, tvUpdater, pendingState, selectedState, indexState, regionState, onSelect, accountState, authState, authFlag, settingsFlag, launchState, result
        )
    }
}
