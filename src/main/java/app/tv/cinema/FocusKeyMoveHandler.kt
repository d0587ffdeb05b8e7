/*
 * Key handler for one grid column that routes D-pad events. Down is passed to
 * FocusNavigation.moveDown. Left, only from column 0, asks FocusTargetResolver to move focus to
 * the sidebar and clears the shared resumed flag when that succeeds. Any other key, or an event
 * that fails the opening guard, returns false so the event propagates.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.tv.Dimension
import app.tv.FocusTargetResolver
import c0.b_2
import c0.c_2
import c0.d_2
import r.I_2
import r.h_2

internal class FocusKeyMoveHandler(
    private val column: Int,
    private val navigator: h_2,
    private val focusRequester: FocusRequester,
    private val resumed: MutableState<Boolean>,
    private val cache: I_2,
    private val target: FocusRequester
) : (b_2) -> Boolean {
    override fun invoke(p1: b_2): Boolean = onKeyEvent(p1.f())

    fun onKeyEvent(ev: KeyEvent): Boolean {
        // This guard runs before the key-code switch, so no key is consumed unless c_2.e passes.
        if (!c_2.e(d_2.b(ev), c_2.a.a())) return false
        return when (ev.keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> FocusNavigation.moveDown(navigator, focusRequester, resumed)
            // Only the first column hands focus over to the sidebar.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (column == 0 && FocusTargetResolver.resolveSidebar(TryRequestFocus(cache, target)) != Dimension.NONE) { setResumed(resumed, false); true } else false
            else -> false
        }
    }
}
