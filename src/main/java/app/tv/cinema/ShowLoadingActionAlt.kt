/*
 * Zero-argument callback whose only effect is setting resumed to true.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ShowLoadingActionAlt(private val resumed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setResumed(resumed, true)
}
