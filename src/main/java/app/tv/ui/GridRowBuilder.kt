/*
 * Fills a LazyRow with one poster card per item. renderRow builds a single GridRowItemContent from
 * the row's data, and each item slot calls it with its own index.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import app.repo.ContentRepository

class GridRowBuilder(
    private val items: List<*>,
    private val repo: ContentRepository,
    private val flag: Boolean,
    private val rowIndex: Int,
    private val onOwnerCall: (TvPosterCardModel) -> Unit,
    private val onSelect: () -> Unit,
    private val spacing: Dp,
    private val owner: TvPosterCardModel?,
    private val focusModifier: FocusRequester?
) : Function1<LazyListScope, Unit> {
    /**
     * Lets the builder be passed directly as a LazyRow content lambda.
     */
    override fun invoke(p1: LazyListScope): Unit {
        renderRow(p1)
    }
    fun renderRow(LazyRow: LazyListScope) {
        val key = GridCardKeyFormatter
        val content = GridRowItemContent(
            items,
            repo,
            flag,
            rowIndex,
            onOwnerCall,
            onSelect,
            spacing,
            owner,
            focusModifier
        )
        // The arguments are count, key and content type. Keys come from IndexedItemMapper with
        // EpisodeKeyFormatter when that is non-null; otherwise the row uses the default
        // index-based keys.
        LazyRow.items(
            items.size,
            if (key != null) {
                GridItemKeyMapper(key, items)
            } else null,
            IndexedItemIgnorer(items)
        ) { index ->
            content.invoke(this, index)
        }
    }
}
