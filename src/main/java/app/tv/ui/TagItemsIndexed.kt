/*
 * Draws the pill for the tag at a given index in the lazy list. The pill is selected when
 * getSummary of the shared selection equals the tag's id, and clicking it runs a TagSelectAction
 * for that tag.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.anime.BrowseTag

class TagItemsIndexed(
    private val tags: List<BrowseTag>,
    private val selection: MutableState<String>,
    private val pageState: MutableIntState,
    private val flagState: MutableState<Boolean>,
    private val onFocused: () -> Unit
) {
    @Composable
    fun renderIndexedTag(itemScope: LazyItemScope, index: Int) {
        val tag = tags[index]
        val onClick = remember(selection, tag, pageState, flagState) { TagSelectAction(tag, selection, pageState, flagState) }
        TvFilterPill(tag.name, getSummary(selection) == tag.id, onClick, onFocused = onFocused)
    }
}
