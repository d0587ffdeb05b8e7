/*
 * A position callback that ignores the given offset and runs the state's click action, if one is
 * present.
 */
package app.tv.ui

import C.E1_2
import T.Offset

class SeekHandler(private val state: E1_2) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        onTimeChanged(position)
    }

    fun onTimeChanged(position: Offset) {
        TvComponents.readOnClickAction(state)?.invoke()
    }
}
