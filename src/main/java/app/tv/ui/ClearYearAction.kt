/*
 * Click handler that sets the year state to null, which YearAllFilterItem reads as selected, then
 * sets counter to 1 and flag to false.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ClearYearAction(
    private val state: MutableState<Int?>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = null
        counter.value = 1
        flag.value = false
    }
}
