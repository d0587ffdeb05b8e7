/*
 * Calls focusRequester.e() inside runCatching. It returns true only if that call completes without
 * throwing, and any exception becomes false instead of propagating.
 */
package app.tv.cinema

import androidx.compose.ui.focus.FocusRequester
import r.I_2

internal class TryRequestFocus(
    private val requester: I_2,
    private val focusRequester: FocusRequester
) : () -> Boolean {
    override fun invoke(): Boolean {
        return runCatching { focusRequester.e() }.isSuccess
    }
}
