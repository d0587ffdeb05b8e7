/*
 * Applies the same right-key rule as RightKeyFocusHandler: focus moves to the content only when
 * the first check passes and the key code is 22, and any other event returns false.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.type
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.layout.BoxScope

internal class RightKeyFocusRetryHandler(
    private val focusScope: BoxScope,
    private val primaryRequester: FocusRequester,
    private val secondaryRequester: FocusRequester,
    private val pendingState: MutableState<Boolean>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(wrapper: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // The KeyEvent comes from wrapper.f(), and the Boolean from handleRetryKeyEvent is
        // returned unchanged.
        return handleRetryKeyEvent(wrapper.nativeKeyEvent)
    }

    fun handleRetryKeyEvent(ev: KeyEvent): Boolean {
        // 22 is KEYCODE_DPAD_RIGHT
        return if (androidx.compose.ui.input.key.KeyEvent(ev).type == androidx.compose.ui.input.key.KeyEventType.KeyDown && ev.keyCode == 22) {
            requestContentFocus(focusScope, primaryRequester, secondaryRequester, pendingState)
        } else {
            false
        }
    }
}
