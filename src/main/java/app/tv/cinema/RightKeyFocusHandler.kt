/*
 * Key handler that moves focus into the content when the right D-pad key passes the first check on
 * the event. Every other event returns false.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.type
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.layout.BoxScope

internal class RightKeyFocusHandler(
    private val focusScope: BoxScope,
    private val primaryRequester: FocusRequester,
    private val secondaryRequester: FocusRequester,
    private val pendingState: MutableState<Boolean>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(wrapper: androidx.compose.ui.input.key.KeyEvent): Boolean {
        return handleKeyEvent(wrapper.nativeKeyEvent)
    }

    fun handleKeyEvent(ev: KeyEvent): Boolean {
        // 22 is KEYCODE_DPAD_RIGHT
        return if (androidx.compose.ui.input.key.KeyEvent(ev).type == androidx.compose.ui.input.key.KeyEventType.KeyDown && ev.keyCode == 22) {
            // The Boolean from requestContentFocus becomes the handler's result unchanged.
            requestContentFocus(focusScope, primaryRequester, secondaryRequester, pendingState)
        } else {
            false
        }
    }
}
