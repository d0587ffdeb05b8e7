/*
 * Checks under Robolectric, on a 960 by 540 screen, how the lane controller counts its lanes from
 * settings and view height and which comments it admits at a given position.
 */
package app.tv.ui

import android.app.Application
import android.view.View
import androidx.test.core.app.ApplicationProvider
import app.anime.DanmakuAuthor
import app.anime.DanmakuItem
import app.tv.DanmakuArea
import app.tv.DanmakuSettings
import app.tv.DanmakuSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class DanmakuLaneControllerTest {
    private fun item(id: String, at: Long) = DanmakuItem(id, "comment $id", at, "#FFFFFF", 25, "", false, null, DanmakuAuthor.GUEST)

    @Test
    fun dueCommentsTakeFreeLanesAndLateOrSeekedOnesAreSkipped() {
        val lanes = DanmakuLaneController(ApplicationProvider.getApplicationContext())
        // The view is measured and laid out first, because the lane count below is worked out from
        // its 540 px height.
        lanes.view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY))
        lanes.view.layout(0, 0, 960, 540)
        // 19 px text, stride 34.12 px: (540 * 0.25 - 18) / 34.12 gives 3 lanes.
        lanes.applyConfig(DanmakuSettings(true, 100, DanmakuArea.QUARTER, DanmakuSize.MEDIUM))
        assertEquals(3, lanes.laneCount)

        lanes.setItems(listOf(item("late", 0)) + (1..5).map { item("d$it", 1_000) } + item("future", 5_000))
        // At 2 000 ms the five comments at 1 000 are due, "late" at 0 is already past, and
        // "future" at 5 000 is not yet due.
        lanes.update(2_000, false, 1f)
        // Only three of the five due comments fit, one per lane, in list order.
        assertEquals(3, lanes.admitItems())
        assertEquals(listOf(0, 1, 2), lanes.flights.map { it.row })
        assertEquals(listOf("d1", "d2", "d3"), lanes.flights.map { it.item.id })
        assertTrue("late" in lanes.shownIds)

        // After the jump to 10 000 ms the three flights are gone, and d4, d5 and "future" are not
        // admitted.
        lanes.update(10_000, false, 1f)
        assertTrue(lanes.flights.isEmpty())
        assertEquals(0, lanes.admitItems())
        assertTrue(lanes.flights.isEmpty())
    }
}
