/*
 * Click handler that empties the shared tag selection, resets the page state to 1 and sets the
 * flag state to false.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ClearSearchAction(
    private val selection: MutableState<String>,
    private val pageState: MutableIntState,
    private val flagState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setNote(selection, "")
        setLimit(pageState, 1)
        setFlagL(flagState, false)
    }
}
