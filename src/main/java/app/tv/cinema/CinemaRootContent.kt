/*
 * Shows the title-detail overlay for the series held in selectedSeriesState and wires the caller's
 * shared state holders into the callbacks the overlay receives. renderCinemaContent reads the
 * selected series and the install plan. It then builds a launch handler, an error-action handler
 * and a launch-reset action, and passes them with the repository to TitleDetailOverlay. The class
 * owns no state of its own; every holder comes from the caller and is only read or forwarded.
 */
package app.tv.cinema

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ContentType
import app.tv.ForceUpdateUiState
import app.tv.TvUpdater
import app.tv.UpdateEvaluation
import app.tv.gate.TvGateAction
import app.tv.ui.TvPlaybackLaunchRequest
import app.tv.ui.TitleDetailOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class CinemaRootContent(
    private val selectedSeriesState: MutableState<Any?>,
    private val repository: ContentRepository,
    private val installPlanState: MutableState<ContentType>,
    private val launchRequestState: MutableState<Any?>,
    private val launchTargetState: MutableState<TvPlaybackLaunchRequest?>,
    private val playbackState: MutableState<TvGateAction?>,
    private val episodeListState: MutableState<Any?>,
    private val progressState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val favoriteState: MutableState<ForceUpdateUiState>,
    private val historyState: MutableState<Boolean>,
    private val label: String,
    private val timestamp: Long,
    private val loginState: MutableState<String>,
    private val accountState: MutableState<Any?>,
    private val vipState: MutableState<UpdateEvaluation?>,
    private val toastState: MutableState<String>,
    private val loadingState: MutableState<Job?>,
    private val updater: TvUpdater,
    private val updateDialogState: MutableState<Boolean>,
    private val updateProgressState: MutableState<Boolean>,
    private val attemptCountState: MutableIntState,
    private val errorMessageState: MutableState<Boolean>,
    private val onNavigate: (Any?) -> Unit,
    private val searchState: MutableState<MemberAccount>,
    private val filterState: MutableState<String>,
    private val categoryState: MutableState<Boolean>,
    private val pageState: MutableState<Boolean>,
    private val focusState: MutableState<String?>,
) {
    @Composable
    fun renderCinemaContent(anim: AnimatedVisibilityScope) {
        // When no series is selected, the function returns before composing anything, so the
        // overlay leaves the screen as soon as the selection is cleared.
        val selectedSeries = app.tv.cinema.currentSeries(selectedSeriesState) ?: return
        val currentPlayerState = app.tv.cinema.getInstallPlan(installPlanState)
        // remember keeps one handler across recompositions, built from the two holders seen on the
        // first composition; later changes of their values are still visible through the same
        // holder objects.
        val launchHandler = remember { app.tv.cinema.LaunchRequestHandler(launchRequestState, launchTargetState) }
        // Unlike the two remembered objects, this handler is constructed anew on every
        // recomposition from the current constructor values.
        val errorActionHandler = app.tv.cinema.ErrorActionHandler(
            repository, playbackState, episodeListState, progressState, scope, favoriteState, historyState,
            label, timestamp, loginState, accountState, installPlanState,
            vipState, toastState, loadingState, updater, updateDialogState, updateProgressState,
            attemptCountState, errorMessageState, onNavigate, searchState,
            filterState, categoryState, pageState, focusState
        )
        // Remembered like the launch handler and built on the same launch-request holder.
        val resetFullscreenAction = remember { app.tv.cinema.LaunchResetAction(launchRequestState) }
        TitleDetailOverlay(
            currentPlayerState,
            selectedSeries,
            repository,
            launchHandler,
            errorActionHandler,
            resetFullscreenAction,
            null
        )
    }
}
