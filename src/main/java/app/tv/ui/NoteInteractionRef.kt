/*
 * A function object that records a user interaction for selectedIndex through LayoutBridge each
 * time it is invoked.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState

class NoteInteractionRef(
    private val selectedIndex: MutableIntState,
) : () -> Unit {
    fun noteUserInteraction() {
        LayoutBridge.noteUserInteraction(selectedIndex)
    }

    override fun invoke() {
        noteUserInteraction()
    }

}
