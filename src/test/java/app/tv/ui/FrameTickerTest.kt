/*
 * Drives the controller's frame ticker with hand-made nanosecond times to check how far flights
 * move, how speed and pause act, and how a freed lane is refilled; the second test checks
 * findFreeLane on its own.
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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land-mdpi")
class FrameTickerTest {
    /**
     * All five comments fall at 1 000 ms, so all are due at once, and three fill the three lanes.
     */
    private fun item(id: String) = DanmakuItem(id, "comment $id", 1_000, "#FFFFFF", 25, "", false, null, DanmakuAuthor.GUEST)

    @Test
    fun framesMoveFlightsAtTheScaledSpeedAndFreedLanesTakeTheNextComment() {
        val lanes = DanmakuLaneController(ApplicationProvider.getApplicationContext())
        lanes.view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY))
        lanes.view.layout(0, 0, 960, 540)
        lanes.applyConfig(DanmakuSettings(true, 100, DanmakuArea.QUARTER, DanmakuSize.MEDIUM))
        lanes.setItems((1..5).map { item("d$it") })
        lanes.update(1_000, true, 1f)
        assertEquals(3, lanes.admitItems())
        val ticker = lanes.frameTicker
        fun xs() = lanes.flights.map { it.positionX }

        // The first frame only records the time; then 128 dp/s at mdpi, a frame counting at most 0.1 s.
        ticker.doFrame(1_000_000_000L)
        assertEquals(listOf(960f, 960f, 960f), xs())
        ticker.doFrame(1_050_000_000L)
        // 0.05 s at 128 px/s is 6.4 px: 960 - 6.4 = 953.6.
        assertEquals(953.6f, xs()[0], 0.01f)
        ticker.doFrame(3_050_000_000L)
        // The 2 s gap counts only as 0.1 s, which is 12.8 px more: 940.8.
        assertEquals(940.8f, xs()[0], 0.01f)
        lanes.update(1_000, true, 2f)
        ticker.doFrame(3_100_000_000L)
        // At speed 2, 0.05 s moves 12.8 px: 940.8 - 12.8 = 928.
        assertEquals(928f, xs()[0], 0.01f)

        // A flight whose text has left the screen is dropped and its lane takes the next due comment.
        val first = lanes.flights[0]
        // Its right end now sits 11 px left of the screen; the next 12.8 px step takes it past the
        // drop point.
        first.positionX = -first.layout.width - 16f + 5f
        ticker.doFrame(3_150_000_000L)
        // d4 goes into the freed lane 0 and is listed after the two older flights.
        assertEquals(listOf("d2", "d3", "d4"), lanes.flights.map { it.item.id })
        assertEquals(0, lanes.flights[2].row)

        // Paused: nothing moves, and the next frame after resuming starts afresh.
        lanes.update(1_000, false, 2f)
        val before = xs()
        ticker.doFrame(3_200_000_000L)
        assertEquals(before, xs())
        // The stored frame time is cleared, so the first frame after resuming again only records
        // the time.
        assertEquals(0L, lanes.lastFrameNanos)
    }

    @Test
    fun aLaneIsFreeOnlyWhenItsLastTextClearsTheRightEdgeByTheGap() {
        val busy = listOf(LaneOccupancy(0, 990f), LaneOccupancy(1, 979f), LaneOccupancy(1, 500f))
        // Lane 0 ends at 990, beyond 1000 - 20 = 980. Lane 1's rightmost end, 979, is within it,
        // so lane 1 is the lowest free lane.
        assertEquals(1, findFreeLane(3, 1000, 20f, busy))
        // At 981 lane 1 is busy as well, which leaves the empty lane 2. With two lanes none is
        // free, and a zero width gives no lane even when every lane is empty.
        assertEquals(2, findFreeLane(3, 1000, 20f, busy + LaneOccupancy(1, 981f)))
        assertNull(findFreeLane(2, 1000, 20f, busy + LaneOccupancy(1, 981f)))
        assertNull(findFreeLane(3, 0, 20f, emptyList()))
    }
}
