/*
 * Returns the overlay to its controls view by clearing selectedIndex and then setting the
 * visibility to CONTROLS.
 */
package app.tv.ui

import C.q0_2
import androidx.compose.runtime.MutableState

class ResetControlsVisibility(
    private val selectedIndex: q0_2,
    private val visibilityState: MutableState<VisibilityMode>,
) : () -> Unit {

    override fun invoke() {
        LayoutBridge.clearSelection(selectedIndex)
        LayoutBridge.setPlayerOptions(visibilityState, VisibilityMode.CONTROLS)
    }
}
