/*
 * Callback that sets the shared resumed flag to true through setResumed.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ShowPanelAction(private val resumed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setResumed(resumed, true)
}
