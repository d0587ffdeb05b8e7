/*
 * Wraps the account and online-device rows in a renderQrSection block as one lazy-list item,
 * passing every constructor value straight through to AccountOnlineRows. The class keeps no state
 * of its own, and status is a MutableState shared with the caller, so both sides read and write
 * the same value.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.repo.ContentRepository
import app.repo.MemberAccount

internal class AccountItemContent(
    private val account: MemberAccount?,
    private val repository: ContentRepository,
    private val focusRequester: FocusRequester,
    private val onLoginClick: () -> Unit,
    private val onLogoutClick: () -> Unit,
    private val onSwitchClick: () -> Unit,
    private val title: String,
    private val status: MutableState<String>,
) {
    /**
     * renderItem is an extension on LazyItemScope, so it can only be called from inside a lazy
     * list item block.
     */
    @Composable
    fun LazyItemScope.renderItem() {
        renderQrSection(
            title = "账号与在线设备",
        ) {
            AccountOnlineRows(
                account = account,
                repository = repository,
                onLoginClick = onLoginClick,
                onLogoutClick = onLogoutClick,
                onSwitchClick = onSwitchClick,
                focusRequester = focusRequester,
                title = title,
                status = status,
            )
        }
    }
}
