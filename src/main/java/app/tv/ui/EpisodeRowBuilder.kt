/*
 * Fills a LazyListScope with one tile per episode. It is passed as the list's content lambda,
 * builds a single EpisodeItemBuilder on each call, and keys items by episode id with a null
 * content type.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.tv.EpisodeItem

class EpisodeRowBuilder(
    private val items: List<EpisodeItem>,
    private val focusRequester: FocusRequester,
    private val firstFocusRequester: FocusRequester,
    private val selectedEpisodeId: MutableState<String?>,
    private val playEpisodeAction: (EpisodeItem) -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * The parameter here is the list scope, and buildRow reads the items list property.
     */
    override fun invoke(items: LazyListScope): Unit = buildRow(items)

    fun buildRow(context: LazyListScope) {
        val itemBuilder = EpisodeItemBuilder(items, focusRequester, firstFocusRequester, selectedEpisodeId, playEpisodeAction)
        context.items(
            count = items.size,
            key = ItemKeyLambda(EpisodeItemKeyFormatter::format, items),
            contentType = ItemContentTypeLambda(items),
            itemContent = { index -> itemBuilder.itemContent(this, index) },
        )
    }
}
