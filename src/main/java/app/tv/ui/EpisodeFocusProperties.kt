/*
 * Applies up to three independent flag-gated calls to FocusProperties, all using one
 * focusRequester; with every flag false it changes nothing.
 */
package app.tv.ui

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class EpisodeFocusProperties(
    private val useR: Boolean,
    private val focusRequester: FocusRequester,
    private val useJ: Boolean,
    private val useP: Boolean,
) {
    fun applyEpisodeFocus(it: FocusProperties) {
        if (useR) {
            it.left = focusRequester
        }
        if (useJ) {
            it.right = focusRequester
        }
        if (useP) {
            it.down = focusRequester
        }
    }
}
