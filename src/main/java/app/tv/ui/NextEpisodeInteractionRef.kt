/*
 * A function object that records a user interaction for selectedIndex through LayoutBridge
 * whenever the next-episode button reports one.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState

class NextEpisodeInteractionRef(
    private val selectedIndex: MutableIntState,
) : () -> Unit {
    fun noteUserInteraction() {
        LayoutBridge.noteUserInteraction(selectedIndex)
    }

    override fun invoke() {
        noteUserInteraction()
    }

}
