/*
 * Key handler that reacts only to D-pad Down, passing focus movement and the resumed flag to
 * FocusNavigation.moveDown.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.layout.BoxScope

internal class DownKeyFocusHandler(
    private val navigator: BoxScope,
    private val focusRequester: FocusRequester,
    private val resumed: MutableState<Boolean>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(p1: androidx.compose.ui.input.key.KeyEvent): Boolean = onDownKeyEvent(p1.nativeKeyEvent)

    fun onDownKeyEvent(ev: KeyEvent): Boolean {
        // Both conditions must hold; otherwise it returns false and leaves the event unconsumed
        // for other handlers.
        return if (androidx.compose.ui.input.key.KeyEvent(ev).type == androidx.compose.ui.input.key.KeyEventType.KeyDown && ev.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            FocusNavigation.moveDown(navigator, focusRequester, resumed)
        else false
    }
}
