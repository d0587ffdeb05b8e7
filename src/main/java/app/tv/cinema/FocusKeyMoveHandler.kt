/*
 * Key handler for one grid column that routes D-pad events. Down is passed to
 * FocusNavigation.moveDown. Left, only from column 0, asks FocusTargetResolver to move focus to
 * the sidebar and clears the shared resumed flag when that succeeds. Any other key, or an event
 * that fails the opening guard, returns false so the event propagates.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.tv.FocusTarget
import app.tv.FocusTargetResolver
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.BoxScope

internal class FocusKeyMoveHandler(
    private val column: Int,
    private val navigator: BoxScope,
    private val focusRequester: FocusRequester,
    private val resumed: MutableState<Boolean>,
    private val cache: RowScope,
    private val target: FocusRequester
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(p1: androidx.compose.ui.input.key.KeyEvent): Boolean = onKeyEvent(p1.nativeKeyEvent)

    fun onKeyEvent(ev: KeyEvent): Boolean {
        // This guard runs before the key-code switch, so no key is consumed unless it is a key-down.
        if (androidx.compose.ui.input.key.KeyEvent(ev).type != androidx.compose.ui.input.key.KeyEventType.KeyDown) return false
        return when (ev.keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> FocusNavigation.moveDown(navigator, focusRequester, resumed)
            // Only the first column hands focus over to the sidebar.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (column == 0 && FocusTargetResolver.INSTANCE.resolveSidebar(TryRequestFocus(cache, target)) != FocusTarget.NONE) { setResumed(resumed, false); true } else false
            else -> false
        }
    }
}
