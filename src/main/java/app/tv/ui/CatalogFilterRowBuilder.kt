/*
 * Builds the channel-and-filter pill row of a lazy list. invoke adds one pill per channel in
 * state.channels, then an optional toggle pill, then an optional reset pill. Each click lambda
 * writes into the MutableState and MutableIntState holders passed to the constructor, so the row
 * recomposes from those holders and this object keeps no state of its own. Every channel click and
 * every reset ends by passing 1 to setLimit and false to setFlagL.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

/**
 * Implementing Function1<LazyListScope, Unit> lets an instance be passed wherever a LazyListScope
 * builder lambda is expected.
 */
internal class CatalogFilterRowBuilder(
    private val state: TvAnimeCatalogFilterState,
    private val alwaysShowToggle: Boolean,
    private val selectedLabels: List<String>,
    private val selectedId: String?,
    private val filterA: MutableState<String?>,
    private val filterB: MutableState<String?>,
    private val filterC: MutableState<String?>,
    private val filterD: MutableState<Int?>,
    private val accountState: MutableState<String?>,
    private val limit8: MutableIntState,
    private val inTopNav: MutableState<Boolean>,
    private val openTrigger: FocusRequester?,
    private val onAction: () -> Unit,
    private val expandFilters: MutableState<Boolean>,
    private val subtitleCategory: MutableState<String>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The list is read once so the key lambda and the item content index the same list.
        val channels = state.channels
        // Keys come from itemKey, which joins the id and the index, e.g. id "a" at index 2 gives
        // "ch_a_2", so duplicate ids still get distinct keys. All channel pills share the null
        // content type.
        scope.items(
            channels.size,
            key = { index -> itemKey(index, channels[index]) },
            contentType = { null },
        ) { index ->
            val ch = channels[index]
            val isSelected = selectedId == ch.id
            // The lambda is rebuilt only when one of these holder references or the channel
            // changes.
            val handleChannelClick = remember(filterA, filterB, filterC, filterD, accountState, ch, limit8, inTopNav) {
                {
                    // accountState is read inside the click, so the value current at click time
                    // goes to applySelection along with the channel id.
                    applySelection(filterA, filterB, filterC, filterD, accountState.read(), ch.id)
                    setLimit(limit8, 1)
                    setFlagL(inTopNav, false)
                }
            }
            TvFilterPill(
                label = ch.title,
                selected = isSelected,
                onClick = handleChannelClick,
                modifier =
                    Modifier
                        .then(
                            if (index == 0 && openTrigger != null) {
                                // Only the first pill gets openTrigger, so requesting focus
                                // through it lands at the start of the row. When there is no
                                // trigger, the plain Modifier adds nothing.
                                Modifier.focusRequester(openTrigger)
                            } else {
                                Modifier
                            },
                        ),
                onAction = onAction,
            )
        }

        // The toggle appears when alwaysShowToggle is set or at least one filter label is
        // selected.
        if (alwaysShowToggle || selectedLabels.isNotEmpty()) {
            scope.item(key = "anime_filter_toggle") {
                val toggleText =
                    when {
                        // Label precedence is expanded first, then a summary joined by "/", e.g.
                        // [A, B] gives "筛选：A/B ▼", and otherwise the plain expand prompt.
                        expandFilters.isValid() -> "收起筛选 ▲"
                        selectedLabels.isNotEmpty() -> "筛选：${selectedLabels.joinToString("/")} ▼"
                        else -> "展开更多筛选 ▼"
                    }
                // The pill is highlighted in exactly the first two label cases.
                val isHighlighted =
                    expandFilters.isValid() || selectedLabels.isNotEmpty()
                // A click flips the state by passing the negation of isValid() to setEnabled.
                val toggleExpandFilters =
                    remember(expandFilters) {
                        { setEnabled(expandFilters, !expandFilters.isValid()) }
                    }
                TvFilterPill(
                    label = toggleText,
                    selected = isHighlighted,
                    onClick = toggleExpandFilters,
                    onFocused = onAction,
                )
            }
        }

        if (selectedLabels.isNotEmpty()) {
            scope.item(key = "anime_filter_reset_compact") {
                val resetFilters =
                    remember(filterB, filterC, filterD, subtitleCategory, limit8, inTopNav) {
                        {
                            // The reset clears filterB, filterC and filterD and sets
                            // subtitleCategory to "latest". It never touches filterA.
                            setHintText(filterB, "")
                            setTitleText(filterC, "")
                            setBoxedIntValue(filterD, null)
                            setSubtitleText(subtitleCategory, "latest")
                            setLimit(limit8, 1)
                            setFlagL(inTopNav, false)
                        }
                    }
                TvFilterPill(
                    label = "重置",
                    selected = false,
                    onClick = resetFilters,
                    onFocused = onAction,
                )
            }
        }
    }
}
