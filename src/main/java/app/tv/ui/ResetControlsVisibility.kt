/*
 * Returns the overlay to its controls view by clearing selectedIndex and then setting the
 * visibility to CONTROLS.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ResetControlsVisibility(
    private val selectedIndex: MutableIntState,
    private val visibilityState: MutableState<VisibilityMode>,
) : () -> Unit {

    override fun invoke() {
        LayoutBridge.clearSelection(selectedIndex)
        LayoutBridge.setPlayerOptions(visibilityState, VisibilityMode.CONTROLS)
    }
}
