/*
 * Clears the pending update info and session request. It then switches the selected content type
 * to the first enabled channel that differs from the current one.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ChannelSelector
import app.tv.ContentType

internal class SelectAlternateItem(
    private val updateInfo: MutableState<Any?>,
    private val sessionRequest: MutableState<Any?>,
    private val channelConfig: MutableState<Any?>,
    private val statusState: MutableState<ContentType>
) : () -> Unit {
    override fun invoke() {
        applyUpdateInfo(updateInfo, null)
        setSessionRequest(sessionRequest, null)
        // With enabled channels [A, B] and current A, this picks B; if no enabled channel differs
        // from the current one, the result is null.
        val alternate = ChannelSelector.INSTANCE
            .enabledChannels(getUpdateInfo2(channelConfig))
            .firstOrNull { it != getUpdateStatusState(statusState) }
        // On null the selection is left unchanged, although both states above have already been
        // cleared.
        if (alternate != null) {
            setUpdateStatus(statusState, alternate)
        }
    }
}
