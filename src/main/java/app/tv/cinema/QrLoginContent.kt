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
import androidx.compose.runtime.remember
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ui.TvQrLoginOverlay
import kotlinx.coroutines.CoroutineScope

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
            // Success counts an attempt, refreshes the account in a coroutine and shows a success
            // message; dismissal only resets the flag and the message and reloads the profile.
            remember { ScanLoginSuccess(repository, scope, runningState, messageState, profileState, attemptsState, errorMessageState) },
            remember { ScanLoginReset(repository, runningState, messageState, profileState) },
        )
    }
}
