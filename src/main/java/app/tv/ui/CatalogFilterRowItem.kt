/*
 * Renders one string filter pill per lazy list index. Each pill is highlighted when the shared
 * state equals its entry, and its click runs a CatalogSelectAction.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.functions.Function4

internal class CatalogFilterRowItem(
    private val items: List<String>,
    private val state: MutableState<String>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
    private val onFocused: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
        val value = items[index]
        val selected = state.value == value
        // Keyed on value as well as the states, so when this index shows a different entry the
        // handler is rebuilt rather than writing the old entry.
        val onSelect = remember(state, value, counter, flag) {
            CatalogSelectAction(value, state, counter, flag)
        }
        TvFilterPill(
            label = value,
            selected = selected,
            onClick = onSelect,
            onFocused = onFocused,
        )
    }
}
