/*
 * Resolves one exit request against the screen's shared Compose state. An in-flight update check
 * is stopped first. Otherwise evaluation, modal, player and focus state are condensed into flags,
 * ExitActionResolver picks one OverlayAction, and the action is applied by writing the same
 * holders. Hint timestamps written here are read back on the next call, so successive requests are
 * judged against each other.
 */
package app.tv.cinema

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.repo.ContentRepository
import app.tv.ForceUpdateUiState as DeviceState
import app.repo.MemberAccount
import app.tv.ui.TvPlaybackLaunchRequest
import app.tv.ExitActionResolver
import app.tv.OverlayAction
import kotlinx.coroutines.Job

/**
 * Keeps references to shared holders, so each call reads current values.
 */
internal class UpdateStateMachine(
    private val repo: ContentRepository,
    private val deviceState: MutableState<DeviceState>,
    private val checkInProgress: MutableState<Boolean>,
    private val checkJob: MutableState<Job?>,
    private val downloadJob: MutableState<Job?>,
    private val evaluationLoaded: MutableState<Boolean>,
    private val evaluationError: MutableState<String?>,
    private val evaluationResult: MutableState<out Any?>,
    private val evaluationPending: MutableState<Any?>,
    private val exitConfirmVisible: MutableState<Boolean>,
    private val installResultDialog: MutableState<Any?>,
    private val profileEditing: MutableState<Boolean>,
    private val detailItem: MutableState<Any?>,
    private val playerOverlay: MutableState<TvPlaybackLaunchRequest?>,
    private val playerFocused: MutableState<Boolean>,
    private val playerExitHintAt: MutableLongState,
    private val contentFocused: MutableState<Boolean>,
    private val exitHintAt: MutableLongState,
    private val playerFullscreen: MutableState<Boolean>,
    private val exitHintVisible: MutableState<Boolean>,
    private val onExit: () -> Unit,
    private val cleanupState: MutableState<Any?>,
    private val profileInput: MutableState<String>,
    private val profile: MutableState<MemberAccount>,
    private val blockedHintCount: MutableIntState,
    private val playerExitHintVisible: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        handle()
    }

    fun handle() {
        // A running check is cancelled instead of resolving an overlay action.
        if (!deviceState.getDeviceState().isEvaluationAvailable && checkInProgress.isCheckInProgress()) {
            // Both jobs are cancelled and their holders cleared so later reads find none, and the
            // download stops along with the check.
            checkJob.getCheckJob()?.cancel()
            checkJob.setCheckJob(null)
            downloadJob.getDownloadJob()?.cancel()
            downloadJob.setDownloadJob(null)
            checkInProgress.setCheckInProgress(false)
            return
        }
        // An evaluation counts as transient while it is unloaded or while any error, result or
        // pending value exists; any one open dialog, editor or detail item counts as modal.
        val action = ExitActionResolver.INSTANCE.resolve(
            deviceState.getDeviceState().isEvaluationAvailable,
            !evaluationLoaded.isEvaluationLoaded() ||
                evaluationError.getEvaluationError() != null ||
                evaluationResult.getEvaluationResult() != null ||
                evaluationPending.getEvaluationPending() != null,
            exitConfirmVisible.isExitConfirmVisible() ||
                installResultDialog.getInstallResultDialog() != null ||
                profileEditing.isProfileEditing() ||
                detailItem.getDetailItem() != null,
            playerOverlay.getPlayerOverlay() != null,
            playerFocused.isPlayerFocused(),
            playerExitHintAt.getPlayerExitHintAt(),
            SystemClock.elapsedRealtime(),
            contentFocused.isContentFocused(),
            exitHintAt.getExitHintAt(),
            playerFullscreen.isPlayerFullscreen(),
        )
        when (action) {
            // Leaves all state untouched.
            is OverlayAction.ConsumeBlocked -> Unit
            is OverlayAction.ShowExitGateHint -> {
                // The resolver compares this monotonic stamp with the next call's nowMs.
                exitHintAt.setExitHintAt(SystemClock.elapsedRealtime())
                exitHintVisible.setExitHintVisible(true)
            }
            is OverlayAction.ExitApp -> {
                exitAppCleanly(onExit, exitHintVisible, exitHintAt, checkJob, downloadJob, cleanupState)
            }
            is OverlayAction.CloseModal -> {
                // Only the first open modal in this order closes per call, so two open modals take
                // two calls.
                when {
                    exitConfirmVisible.isExitConfirmVisible() -> exitConfirmVisible.setExitConfirmVisible(false)
                    installResultDialog.getInstallResultDialog() != null -> installResultDialog.setInstallResultDialog(null)
                    profileEditing.isProfileEditing() -> {
                        // Clears the typed input and reloads the stored profile from repo,
                        // dropping unsaved edits.
                        profileEditing.setProfileEditing(false)
                        profileInput.setProfileInput("")
                        profile.setProfile(repo.loadProfile())
                    }
                    detailItem.getDetailItem() != null -> detailItem.setDetailItem(null)
                }
            }
            is OverlayAction.ShowExitPlayerHint -> {
                // Stamped like the app exit hint and passed to the resolver as playerExitHintAt on
                // the next call.
                playerExitHintAt.setPlayerExitHintAt(SystemClock.elapsedRealtime())
                playerExitHintVisible.setPlayerExitHintVisible(true)
            }
            is OverlayAction.ClosePlayerOverlay, is OverlayAction.ExitPlayer -> {
                // The player hint, fullscreen and focus flags are reset before the overlay is
                // cleared, so none outlive it.
                playerExitHintVisible.setPlayerExitHintVisible(false)
                playerExitHintAt.setPlayerExitHintAt(0L)
                playerFullscreen.setPlayerFullscreen(false)
                playerFocused.setPlayerFocused(false)
                playerOverlay.setPlayerOverlay(null)
            }
            is OverlayAction.ReturnFocusToSidebar -> {
                contentFocused.setContentFocused(false)
                // requestFocus can throw when the requester is unattached; runCatching discards
                // that.
                runCatching { focusRequester.requestFocus() }
            }
            is OverlayAction.ShowExitAppConfirm -> {
                exitConfirmVisible.setExitConfirmVisible(true)
            }
            else -> {
                // Any other action counts as a blocked request. Incrementing gives a fresh value on every blocked request, e.g. 2 becomes 3.
                val count = blockedHintCount.getBlockedHintCount()
                blockedHintCount.setBlockedHintCount(count + 1)
            }
        }
    }
}
