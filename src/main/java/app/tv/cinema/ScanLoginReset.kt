/*
 * Resets the scan-login view without logging in: it clears the finished flag and subtitle and puts
 * the stored profile back into the account state, with no refresh, counter change or message.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.repo.MemberAccount

internal class ScanLoginReset(
    private val repository: ContentRepository,
    private val finishedFlag: MutableState<Boolean>,
    private val subtitle: MutableState<String>,
    private val accountState: MutableState<MemberAccount>
) : () -> Unit {
    override fun invoke() {
        markFinished(finishedFlag, false)
        setSubtitle(subtitle, "")
        setDeviceInfo2(accountState, repository.loadProfile())
    }
}
