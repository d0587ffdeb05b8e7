/*
 * Sets canFocus on a FocusProperties block. The controller state is read each time the block runs,
 * so the result follows later changes to that state; locked is fixed at construction.
 */
package app.tv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties

// Focusable only while no controller is active and the overlay is not locked
class FocusLockModifier(
    private val locked: Boolean,
    private val controller: MutableState<*>,
) : Function1<FocusProperties, Unit> {
    override fun invoke(p1: FocusProperties) {
        applyFocusProperties(p1)
    }

    private fun applyFocusProperties(focusProperties: FocusProperties) {
        focusProperties.canFocus = LayoutBridge.readController(controller) == null && !locked
    }
}
