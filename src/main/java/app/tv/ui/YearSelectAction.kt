/*
 * Click handler that stores its year in the nullable year state, then sets counter to 1 and flag
 * to false, even when that year is already selected.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class YearSelectAction(
    private val value: Int,
    private val state: MutableState<Int?>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.value = value
        counter.value = 1
        flag.value = false
    }
}
