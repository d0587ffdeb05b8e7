/*
 * Waits 40 ms before requesting focus, ignoring any failure of the request.
 */
package app.tv.cinema

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun DelayedFocusCoroutine(focusRequester: FocusRequester) {
    delay(40)
    runCatching { focusRequester.requestFocus() }
}
