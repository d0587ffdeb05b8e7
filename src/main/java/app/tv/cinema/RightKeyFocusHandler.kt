/*
 * Key handler that moves focus into the content when the right D-pad key passes the first check on
 * the event. Every other event returns false.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import r.h_2

internal class RightKeyFocusHandler(
    private val focusScope: h_2,
    private val primaryRequester: FocusRequester,
    private val secondaryRequester: FocusRequester,
    private val pendingState: MutableState<Boolean>
) : (c0.b_2) -> Boolean {
    override fun invoke(wrapper: c0.b_2): Boolean {
        return handleKeyEvent(wrapper.f())
    }

    fun handleKeyEvent(ev: KeyEvent): Boolean {
        // 22 is KEYCODE_DPAD_RIGHT
        return if (c0.c_2.e(c0.d_2.b(ev), c0.c_2.a.a()) && ev.keyCode == 22) {
            // The Boolean from requestContentFocus becomes the handler's result unchanged.
            requestContentFocus(focusScope, primaryRequester, secondaryRequester, pendingState)
        } else {
            false
        }
    }
}
