/*
 * Adapts handleErrorAction to a (TvErrorAction) -> Unit callback. It captures the repository, the
 * updater, a coroutine scope, many shared Compose states and fixed context values, then forwards
 * all of them with each action.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.TvRepository
import app.tv.TvUpdater
import app.tv.TvErrorAction
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and MutableIntState fields are shared references, so handleErrorAction reads
 * and writes their current values at call time. key and startedAt stay as they were captured at
 * construction.
 */
internal class ErrorActionHandler(
    private val repository: TvRepository,
    private val loadState: MutableState<Any?>,
    private val resultState: MutableState<Any?>,
    private val errorState: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val pendingState: MutableState<Any?>,
    private val visibleState: MutableState<Any?>,
    private val key: String,
    private val startedAt: Long,
    private val attemptsState: MutableState<Any?>,
    private val downloadingState: MutableState<Any?>,
    private val messageState: MutableState<Any?>,
    private val subtitleState: MutableState<Any?>,
    private val installedState: MutableState<Any?>,
    private val finishedState: MutableState<Any?>,
    private val updater: TvUpdater,
    private val flagState: MutableState<Any?>,
    private val flag2State: MutableState<Any?>,
    private val retryCount: MutableIntState,
    private val actionState: MutableState<Any?>,
    private val onResult: (Any?) -> Unit,
    private val dialogState: MutableState<Any?>,
    private val panelState: MutableState<Any?>,
    private val focusState: MutableState<Any?>,
    private val tabState: MutableState<Any?>,
    private val selectionState: MutableState<Any?>
) : (TvErrorAction) -> Unit {
    override fun invoke(p1: TvErrorAction) = handleError(p1)

    fun handleError(result: TvErrorAction) {
        // Arguments are positional, and most share the type MutableState<Any?>. Reordering them
        // would still compile but would hand the wrong state to handleErrorAction, so keep this
        // order matched to its parameters, with the action last.
        handleErrorAction(
            repository, loadState, resultState, errorState, scope, pendingState, visibleState,
            key, startedAt, attemptsState, downloadingState, messageState, subtitleState,
            installedState, finishedState, updater, flagState, flag2State, retryCount, actionState,
            onResult, dialogState, panelState, focusState, tabState, selectionState, result
        )
    }
}
