/*
 * Another Boolean-to-true callback, identical in body to SetFlagTrueAction.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class SetFlagTrueActionS(private val resumed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setResumed(resumed, true)
    }
}
