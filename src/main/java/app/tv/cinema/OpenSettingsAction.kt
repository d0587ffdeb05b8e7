/*
 * Settings entry. A logged-in account switches the tab to SETTINGS. Otherwise the subtitle is
 * cleared and the finished flag is set to true, the value the scan-login actions later set back to
 * false.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.TvTab

internal class OpenSettingsAction(
    private val pendingState: MutableState<Any?>,
    private val tabState: MutableState<TvTab>,
    private val subtitle: MutableState<String>,
    private val finishedFlag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (getUpdateInfo2Flag(pendingState).isLoggedIn) {
            setUpdateResult(tabState, TvTab.SETTINGS)
        } else {
            setSubtitle(subtitle, "")
            markFinished(finishedFlag, true)
        }
    }
}
