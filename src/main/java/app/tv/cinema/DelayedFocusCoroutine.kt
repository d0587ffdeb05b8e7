/*
 * Waits 40 ms before requesting focus, and asks again each 40 ms while the target refuses it (a
 * lazy row that has not laid out its items yet), at most 25 times; any failure is otherwise ignored.
 */
package app.tv.cinema

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun DelayedFocusCoroutine(focusRequester: FocusRequester) {
    repeat(25) {
        delay(40)
        if (runCatching { focusRequester.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) return
    }
}
