package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Selects a string tag: writes it, sets the page back to 1 and clears the filter flag. */
class ClearSearchTagAction(
    private val value: String,
    private val selection: MutableState<String>,
    private val pageState: MutableIntState,
    private val flagState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setNote(selection, value)
        setLimit(pageState, 1)
        setFlagL(flagState, false)
    }
}
