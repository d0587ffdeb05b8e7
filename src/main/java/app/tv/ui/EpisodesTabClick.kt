/*
 * Click handler for the episodes tab. It records a user interaction, then sets visibilityState to
 * VisibilityMode.EPISODES through LayoutBridge.setPlayerOptions.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class EpisodesTabClick(
    private val selectedIndex: MutableIntState,
    private val visibilityState: MutableState<VisibilityMode>,
) : () -> Unit {
    override fun invoke() {
        LayoutBridge.noteUserInteraction(selectedIndex)
        LayoutBridge.setPlayerOptions(visibilityState, VisibilityMode.EPISODES)
    }
}
