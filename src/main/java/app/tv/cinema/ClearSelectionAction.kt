/*
 * Callable object that clears the primary item by setting it to null.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

class ClearSelectionAction(private val primaryItemState: MutableState<Any?>) : Function0<Unit> {
    override fun invoke() {
        app.tv.cinema.setPrimaryItem(primaryItemState, null)
    }
}
