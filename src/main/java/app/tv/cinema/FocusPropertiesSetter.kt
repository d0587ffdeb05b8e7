/*
 * Focus-properties callback that passes the FocusRequester captured at construction to k on each
 * FocusProperties it receives.
 */
package app.tv.cinema

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class FocusPropertiesSetter(
    private val focusRequester: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.k(focusRequester)
    }
}
