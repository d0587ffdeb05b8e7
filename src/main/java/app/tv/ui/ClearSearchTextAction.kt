/*
 * Clears the search text by passing "" to setTitleText, then passes 1 to setLimit and false to
 * setFlagL, the same ending as the filter pills.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Clears the search text and returns to the first page. */
internal class ClearSearchTextAction(
    private val searchText: MutableState<String?>,
    private val limit: MutableIntState,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTitleText(searchText, "")
        setLimit(limit, 1)
        setFlagL(flag, false)
    }
}
