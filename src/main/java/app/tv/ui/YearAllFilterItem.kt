/*
 * Renders the leading pill of the year row as a lazy list item and binds its click to a
 * ClearYearAction over the same year, counter and flag states.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.functions.Function3

/** Leading "all" pill of the year row; selected while no year is chosen. */
internal class YearAllFilterItem(
    private val state: MutableState<Int?>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
    private val onFocused: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, composer: Composer?, changed: Int) {
        val selected = state.value == null
        // remember rebuilds the handler only when one of the three state objects is replaced, so
        // recompositions reuse one instance.
        val onClear = remember(state, counter, flag) {
            ClearYearAction(state, counter, flag)
        }
        TvFilterPill("全部", selected, onClear, onFocused = onFocused)
    }
}
