/*
 * Click handler that writes its fixed string into the state, then sets counter to 1 and flag to
 * false; it never checks the old value.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SubtitleClearAction(
    private val value: String,
    private val state: MutableState<String>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = value
        counter.value = 1
        flag.value = false
    }
}
