/*
 * Callback that sets the shared resumed flag to true when invoked.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ApplyTrueAction(private val resumed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setResumed(resumed, true)
}
