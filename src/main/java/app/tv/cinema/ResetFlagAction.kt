/*
 * Each call writes false into the resumed state through setResumed.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ResetFlagAction(
    private val resumedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setResumed(resumedState, false)
    }
}
