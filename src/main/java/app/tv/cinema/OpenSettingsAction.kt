/*
 * Settings entry. A logged-in account switches the tab to SETTINGS. Otherwise the subtitle is
 * cleared and the finished flag is set to true, the value the scan-login actions later set back to
 * false.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.repo.MemberAccount
import app.tv.CinemaTab

internal class OpenSettingsAction(
    private val pendingState: MutableState<MemberAccount>,
    private val tabState: MutableState<CinemaTab>,
    private val subtitle: MutableState<String>,
    private val finishedFlag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (getUpdateInfo2Flag(pendingState).isLoggedIn) {
            setUpdateResult(tabState, CinemaTab.SETTINGS)
        } else {
            setSubtitle(subtitle, "")
            markFinished(finishedFlag, true)
        }
    }
}
