/*
 * Resets the controls panel. Each call first clears the selection index through LayoutBridge, then
 * sets the panel state to CONTROLS. Both steps always run, in that order.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ControlsResetAction(
    private val selectionIndex: MutableIntState,
    private val panelState: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() {
        LayoutBridge.clearSelection(selectionIndex)
        LayoutBridge.setPlayerOptions(panelState, VisibilityMode.CONTROLS)
    }
}
