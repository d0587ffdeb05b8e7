/*
 * Turns handleErrorAction into a (TvErrorAction) -> Unit callback. It keeps the repository, the
 * updater, a coroutine scope, many shared Compose states and fixed context values, and hands them
 * over together with each action it receives.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.TvRepository
import app.tv.TvUpdater
import app.tv.TvErrorAction
import kotlinx.coroutines.CoroutineScope

/**
 * The state fields are references shared with other code, so each call works on their values at
 * that moment. key and startedAt keep the values given at construction.
 */
internal class ErrorActionDismissHandler(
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
        // The call is purely positional, and most parameters have the type MutableState<Any?>. A
        // misordered argument would compile yet route the wrong state, so this order must follow
        // handleErrorAction's parameter list, ending with the action.
        handleErrorAction(
            repository, loadState, resultState, errorState, scope, pendingState, visibleState,
            key, startedAt, attemptsState, downloadingState, messageState, subtitleState,
            installedState, finishedState, updater, flagState, flag2State, retryCount, actionState,
            onResult, dialogState, panelState, focusState, tabState, selectionState, result
        )
    }
}
