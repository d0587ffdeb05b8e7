/*
 * Callable object that writes false to the exit-dialog state through setDismissed.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

class HideDialogAction(private val exitDialogState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        app.tv.cinema.setDismissed(exitDialogState, false)
    }
}
