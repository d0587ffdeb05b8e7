/*
 * Writes false into the resumed state through setResumed, exactly as ResetFlagAction does.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ClearLoginFlagAction(
    private val resumedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setResumed(resumedState, false)
    }
}
