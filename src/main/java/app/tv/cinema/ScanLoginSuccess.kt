/*
 * Runs after a successful scan login. It clears the finished flag and subtitle, fills the account
 * state from the repository's stored profile, bumps the progress counter, and then starts a
 * coroutine that refreshes the account and writes the result into the same state. The success
 * message is shown right away, without waiting for that refresh.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.repo.MemberAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScanLoginSuccess(
    private val repository: ContentRepository,
    private val scope: CoroutineScope,
    private val finishedFlag: MutableState<Boolean>,
    private val subtitle: MutableState<String>,
    private val accountState: MutableState<MemberAccount>,
    private val progressPercent: MutableIntState,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        markFinished(finishedFlag, false)
        setSubtitle(subtitle, "")
        // The stored profile goes in first, so the account state has a value while the refresh
        // runs; the coroutine's result later overwrites it.
        setDeviceInfo2(accountState, repository.loadProfile())
        val current = getProgressPercent(progressPercent)
        // Read-then-write increment: a value of 4 becomes 5, so each call changes the counter by
        // exactly one.
        setProgressPercent(progressPercent, current + 1)
        // The refresh runs in the given scope; if that scope is cancelled first, only the stored
        // profile remains in the account state.
        scope.launch {
            val account = repository.refreshAccount()
            setDeviceInfo2(accountState, account)
        }
        showMessage(message, "扫码登录成功")
    }
}
