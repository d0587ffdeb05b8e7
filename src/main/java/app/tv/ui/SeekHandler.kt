/*
 * A position callback that ignores the given offset and runs the state's click action, if one is
 * present.
 */
package app.tv.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

class SeekHandler(private val state: State<(() -> Unit)?>) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        onTimeChanged(position)
    }

    fun onTimeChanged(position: Offset) {
        readOnClickAction(state)?.invoke()
    }
}
