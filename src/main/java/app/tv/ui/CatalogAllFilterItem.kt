/*
 * Renders the leading pill of the search row as a lazy list item. The pill is highlighted whenever
 * the query state holds no text, and its click runs a ClearSearchAction built over the same query,
 * counter and flag states.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.functions.Function3

/** Leading "all" pill of the search row; selected while the query is empty. */
internal class CatalogAllFilterItem(
    private val query: MutableState<String>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
    private val onFocused: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, composer: Composer?, changed: Int) {
        // Because query.value is read during composition, the highlight follows every change to
        // the query.
        val selected = query.value.isEmpty()
        val onClear = remember(query, counter, flag) {
            ClearSearchAction(query, counter, flag)
        }
        TvFilterPill("全部", selected, onClear, onFocused = onFocused)
    }
}
