/*
 * Click handler that stores its string value in the shared state, then sets counter to 1 and flag
 * to false.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class CatalogSelectAction(
    private val value: String,
    private val state: MutableState<String>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = value
        counter.value = 1
        flag.value = false
    }
}
