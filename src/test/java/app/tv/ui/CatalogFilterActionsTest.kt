/*
 * Each filter action is a no-argument callable that stores one choice and also sends the catalog
 * back to page 1 and folds the filter panel. A shared helper checks those two side effects for
 * every action, and the test then checks the value each one stores.
 */
package app.tv.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.anime.BrowseTag
import app.anime.CategoryItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CatalogFilterActionsTest {
    @Test
    fun everyFilterPickGoesBackToPageOneAndFoldsThePanel() {
        val page = mutableIntStateOf(4)
        val expanded = mutableStateOf(true)
        // Page 4 and an open panel are set before each pick, so every action must do the reset
        // itself.
        fun picked(pick: () -> Unit) {
            page.intValue = 4; expanded.value = true
            pick()
            assertEquals(1, page.intValue)
            assertEquals(false, expanded.value)
        }

        val year = mutableStateOf<Int?>(null)
        picked(YearSelectAction(2019, year, page, expanded))
        assertEquals(2019, year.value)
        picked(ClearYearAction(year, page, expanded))
        assertNull(year.value)

        val channel = mutableStateOf("")
        val channelTag = mutableStateOf("t7")
        // Choosing a channel stores its id "c2" and clears the channel tag.
        picked(ChannelSelectAction(CategoryItem("c2", "Name", "anime", "c0"), channel, channelTag, page, expanded))
        assertEquals("c2", channel.value)
        assertEquals("", channelTag.value)

        val area = mutableStateOf("")
        picked(CatalogSelectAction("jp", area, page, expanded))
        assertEquals("jp", area.value)
        val sort = mutableStateOf("hot")
        // SubtitleClearAction writes the given "new" into the sort state.
        picked(SubtitleClearAction("new", sort, page, expanded))
        assertEquals("new", sort.value)
        val tag = mutableStateOf("")
        picked(TagSelectAction(BrowseTag("g5", "Tag", "genre"), tag, page, expanded))
        assertEquals("g5", tag.value)
    }
}
