/*
 * Shows the QR login overlay with the current message, plus two callbacks that reset the running
 * flag and the message and then reload the profile. The first callback also counts an attempt,
 * refreshes the account in a coroutine and sets a success message. Only the first callback does
 * these last three steps.
 */
package app.tv.cinema

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ui.TvQrLoginOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class QrLoginContent(
    private val repository: ContentRepository,
    private val messageState: MutableState<String>,
    private val scope: CoroutineScope,
    private val runningState: MutableState<Boolean>,
    private val profileState: MutableState<MemberAccount>,
    private val attemptsState: MutableIntState,
    private val errorMessageState: MutableState<String?>,
) {
    @Composable
    fun renderQrLoginContent(anim: AnimatedVisibilityScope) {
        TvQrLoginOverlay(
            repository,
            app.tv.cinema.getErrorMessage(messageState),
            {
                app.tv.cinema.setRunning(runningState, false)
                app.tv.cinema.setSubtitle(messageState, "")
                val profileResult = repository.loadProfile()
                app.tv.cinema.setLoadStateValue(profileState, profileResult)
                // Read then write, so each call raises the count by exactly one, for example 2
                // becomes 3.
                val retryCount = app.tv.cinema.getRetryCount(attemptsState)
                app.tv.cinema.setAttempts(attemptsState, retryCount + 1)
                // The refresh runs later on scope and overwrites profileState, so the value from
                // loadProfile shows only until it finishes.
                scope.launch {
                    val regResult = repository.refreshAccount()
                    app.tv.cinema.setLoadStateValue(profileState, regResult)
                }
                // Set right away, before the background refresh completes or fails.
                app.tv.cinema.setErrorMessage(errorMessageState, "扫码登录成功")
            },
            {
                app.tv.cinema.setRunning(runningState, false)
                app.tv.cinema.setSubtitle(messageState, "")
                val profileResult = repository.loadProfile()
                app.tv.cinema.setLoadStateValue(profileState, profileResult)
            }
        )
    }
}
