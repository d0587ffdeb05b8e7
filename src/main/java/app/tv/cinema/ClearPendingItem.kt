/*
 * Passes null to applyUpdateInfo with the held state and changes nothing else.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ClearPendingItem(
    private val updateInfo: MutableState<Any?>
) : () -> Unit {
    override fun invoke() {
        applyUpdateInfo(updateInfo, null)
    }
}
