/*
 * Invoking it always sets the resumed state to true through setResumed.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ShowLoadingAction(private val resumed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setResumed(resumed, true)
}
