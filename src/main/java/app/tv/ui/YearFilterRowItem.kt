/*
 * Renders one year pill per lazy list index. Each pill is labelled with the year's decimal text,
 * is highlighted when the nullable year state equals that year, and runs a YearSelectAction on
 * click.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.functions.Function4

internal class YearFilterRowItem(
    private val items: List<Int>,
    private val state: MutableState<Int?>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
    private val onFocused: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
        val value = items[index]
        val text = value.toString()
        // A null state matches no year, so while no year is chosen every year pill is unselected
        // and only YearAllFilterItem shows as selected.
        val selected = state.value == value
        val onSelect = remember(state, value, counter, flag) {
            YearSelectAction(value, state, counter, flag)
        }
        TvFilterPill(
            label = text,
            selected = selected,
            onClick = onSelect,
            onFocused = onFocused,
        )
    }
}
