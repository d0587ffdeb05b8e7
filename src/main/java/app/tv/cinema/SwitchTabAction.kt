/*
 * Tab click action. Clicking the tab that is already selected moves focus into the content through
 * requestContentFocus. Clicking any other tab only changes the selected tab and leaves focus where
 * it is.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.tv.CinemaTab
import androidx.compose.foundation.layout.BoxScope

internal class SwitchTabAction(
    private val targetTab: CinemaTab,
    private val tabState: MutableState<CinemaTab>,
    private val focusScope: BoxScope,
    private val primaryRequester: FocusRequester,
    private val secondaryRequester: FocusRequester,
    private val pendingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (getDownloadInfo(tabState) == targetTab) {
            requestContentFocus(focusScope, primaryRequester, secondaryRequester, pendingState)
        } else {
            setUpdateResult(tabState, targetTab)
        }
    }
}
