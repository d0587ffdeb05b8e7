/*
 * Applies the same right-key rule as RightKeyFocusHandler: focus moves to the content only when
 * the first check passes and the key code is 22, and any other event returns false.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import r.h_2

internal class RightKeyFocusRetryHandler(
    private val focusScope: h_2,
    private val primaryRequester: FocusRequester,
    private val secondaryRequester: FocusRequester,
    private val pendingState: MutableState<Boolean>
) : (c0.b_2) -> Boolean {
    override fun invoke(wrapper: c0.b_2): Boolean {
        // The KeyEvent comes from wrapper.f(), and the Boolean from handleRetryKeyEvent is
        // returned unchanged.
        return handleRetryKeyEvent(wrapper.f())
    }

    fun handleRetryKeyEvent(ev: KeyEvent): Boolean {
        // 22 is KEYCODE_DPAD_RIGHT
        return if (c0.c_2.e(c0.d_2.b(ev), c0.c_2.a.a()) && ev.keyCode == 22) {
            requestContentFocus(focusScope, primaryRequester, secondaryRequester, pendingState)
        } else {
            false
        }
    }
}
