/*
 * Zero-argument callback that re-runs the version check with a forced update, reusing state
 * holders captured at construction.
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
 * Holds every value checkTvVersion needs, so callers can pass a plain () -> Unit instead of the
 * full argument list.
 */
internal class StartPlaybackAction(
    private val cacheIndex: CoroutineScope,
    private val sessionState: MutableState<ForceUpdateUiState>,
    private val keywordState: MutableState<Boolean>,
    private val repo: ContentRepository,
    private val queryKey: String,
    private val timestamp: Long,
    private val logState: MutableState<String>,
    private val refreshState: MutableState<Any?>,
    private val typeState: MutableState<ContentType>,
    private val secondaryState: MutableState<TvGateAction?>,
    private val evaluationState: MutableState<UpdateEvaluation?>,
    private val deviceInfoState: MutableState<String>,
    private val attemptsState: MutableState<Job?>,
    private val tvUpdater: TvUpdater,
    private val pendingState: MutableState<Boolean>,
    private val selectedState: MutableState<Boolean>,
    private val indexState: MutableIntState,
    private val regionState: MutableState<Boolean>,
    private val onSelect: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Arguments go positionally in checkTvVersion's order; forceUpdate is always true here: the
        // user asked for the check.
        checkTvVersion(cacheIndex, sessionState, keywordState, repo, queryKey, timestamp,
            logState, refreshState, typeState, secondaryState, evaluationState, deviceInfoState, attemptsState,
            tvUpdater, pendingState, selectedState, indexState, regionState, onSelect, forceUpdate = true)
    }
}
