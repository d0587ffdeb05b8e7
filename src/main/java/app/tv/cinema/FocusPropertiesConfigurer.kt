/*
 * Focus-properties block that makes its node unfocusable, while entering it returns
 * FocusRequester.Default so default focus search continues into its children.
 */
package app.tv.cinema

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

object FocusPropertiesConfigurer : Function1<FocusProperties, Unit> {
    @OptIn(ExperimentalComposeUiApi::class)
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.canFocus = false
        focusProperties.enter = { FocusRequester.Default }
    }
}
