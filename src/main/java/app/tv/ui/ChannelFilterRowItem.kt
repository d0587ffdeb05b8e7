/*
 * Renders one channel pill per lazy list index. Each pill is labelled with the channel name but
 * highlighted when description holds the channel id, so two channels sharing a name still select
 * separately. A click runs a remembered ChannelSelectAction. The first pill can also carry a focus
 * requester, so a requestFocus call on that requester lands on it.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.anime.CategoryItem
import kotlin.jvm.functions.Function4

internal class ChannelFilterRowItem(
    private val channels: List<CategoryItem>,
    private val description: MutableState<String>,
    private val note: MutableState<String>,
    private val counter: MutableIntState,
    private val flag: MutableState<Boolean>,
    private val focusRequester: FocusRequester?,
    private val onFocused: () -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
        val ch = channels[index]
        val text = ch.name
        val selected = description.value == ch.id
        // Keyed on the whole CategoryItem, so a different channel at this index gets a new
        // handler.
        val onSelect = remember(description, ch, note, counter, flag) {
            ChannelSelectAction(ch, description, note, counter, flag)
        }
        // Only the first channel pill takes the focus requester.
        val itemModifier = if (index == 0 && focusRequester != null) {
            Modifier.focusRequester(focusRequester)
        } else {
            // A null requester leaves even the first pill with a plain Modifier.
            Modifier
        }
        TvFilterPill(
            label = text,
            selected = selected,
            onClick = onSelect,
            modifier = itemModifier,
            onFocused = onFocused,
        )
    }
}
