package app.tv.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerTimeUtilsTest {
    private val time = PlayerTimeUtils.INSTANCE

    @Test
    fun seekStepsGrowWhileHeldStayInsideTheVideoAndShowTheOffset() {
        // A pause of 1.2 s between presses ends the hold.
        assertFalse(time.isStale(2_000, 801))
        assertTrue(time.isStale(2_000, 800))
        assertFalse(time.isStale(2_000, 0))
        assertEquals(listOf(5_000L, 15_000L, 30_000L, 30_000L, 60_000L),
            listOf(0L, 1_200L, 2_800L, 4_999L, 5_000L).map { time.retryInterval(it) })

        assertEquals(0L, time.clampPosition(3_000, -5_000, 600_000))
        assertEquals(600_000L, time.clampPosition(590_000, 15_000, 600_000))
        assertEquals(605_000L, time.clampPosition(590_000, 15_000, 0))

        assertEquals("-1:15", time.formatDuration(-75_500))
        assertEquals("+10:05", time.formatDuration(605_000))
        assertEquals("+0\u79d2", time.formatDuration(0))
    }
}
