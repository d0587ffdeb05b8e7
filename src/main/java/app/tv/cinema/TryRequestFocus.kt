/*
 * Calls focusRequester.requestFocus() inside runCatching. It returns true only if that call completes without
 * throwing, and any exception becomes false instead of propagating.
 */
package app.tv.cinema

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.layout.RowScope

internal class TryRequestFocus(
    private val requester: RowScope,
    private val focusRequester: FocusRequester
) : () -> Boolean {
    override fun invoke(): Boolean {
        return runCatching { focusRequester.requestFocus() }.isSuccess
    }
}
