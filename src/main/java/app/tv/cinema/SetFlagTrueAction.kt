/*
 * Callback that flips the given Boolean state to true through setResumed when invoked.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class SetFlagTrueAction(private val resumed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setResumed(resumed, true)
    }
}
