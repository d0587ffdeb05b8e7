/*
 * Click handler that stores the channel id in description, empties note, then sets counter to 1
 * and flag to false. Selection rests on the id, not on the displayed name.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.anime.CategoryItem

internal class ChannelSelectAction(
    private val ch: CategoryItem,
    private val description: MutableState<String>,
    private val note: MutableState<String>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        description.value = ch.id
        note.value = ""
        counter.value = 1
        flag.value = false
    }
}
