/*
 * Key handler that reacts only to D-pad Down, passing focus movement and the resumed flag to
 * FocusNavigation.moveDown.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import c0.b_2
import c0.c_2
import c0.d_2
import r.h_2

internal class DownKeyFocusHandler(
    private val navigator: h_2,
    private val focusRequester: FocusRequester,
    private val resumed: MutableState<Boolean>
) : (b_2) -> Boolean {
    override fun invoke(p1: b_2): Boolean = onDownKeyEvent(p1.f())

    fun onDownKeyEvent(ev: KeyEvent): Boolean {
        // Both conditions must hold; otherwise it returns false and leaves the event unconsumed
        // for other handlers.
        return if (c_2.e(d_2.b(ev), c_2.a.a()) && ev.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            FocusNavigation.moveDown(navigator, focusRequester, resumed)
        else false
    }
}
