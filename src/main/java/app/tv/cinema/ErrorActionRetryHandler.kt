/*
 * Wraps handleErrorAction as a callback taking a TvErrorAction. It holds the repository, the
 * updater, a coroutine scope, shared Compose states and fixed context values, and passes all of
 * them along on every invocation.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.TvRepository
import app.tv.TvUpdater
import app.tv.TvErrorAction
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are shared references read and written at call time, so changes made elsewhere
 * are visible to handleErrorAction. key and startedAt are fixed when the handler is built.
 */
internal class ErrorActionRetryHandler(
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
        // Arguments match handleErrorAction by position only. Most are MutableState<Any?>, so a
        // swapped pair still compiles but mixes up the states; keep this exact order, with the
        // action passed last.
        handleErrorAction(
            repository, loadState, resultState, errorState, scope, pendingState, visibleState,
            key, startedAt, attemptsState, downloadingState, messageState, subtitleState,
            installedState, finishedState, updater, flagState, flag2State, retryCount, actionState,
            onResult, dialogState, panelState, focusState, tabState, selectionState, result
        )
    }
}
