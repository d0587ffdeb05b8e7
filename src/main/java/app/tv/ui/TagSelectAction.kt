/*
 * Click handler for a single tag pill: it stores the tag's id in the shared selection, sets the
 * page state back to 1 and sets the flag to false.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.anime.BrowseTag

class TagSelectAction(
    private val tag: BrowseTag,
    private val selection: MutableState<String>,
    private val pageState: MutableIntState,
    private val flagState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setNote(selection, tag.id)
        setLimit(pageState, 1)
        setFlagL(flagState, false)
    }
}
