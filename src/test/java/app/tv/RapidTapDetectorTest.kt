/*
 * Feeds pointer counts with explicit timestamps to RapidTapDetector: presses before arm() are
 * ignored, three two-finger presses inside the window fire once, and a trigger time set through
 * setLastTriggerMs holds further firing back until later presses.
 */
package app.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class RapidTapDetectorTest {
    @Test
    fun threeTwoFingerPressesInTheWindowTriggerOncePerCooldown() {
        val taps = RapidTapDetector(45_000, 3, 2_500, { 0L })
        // Each press is a two-finger event and then a one-finger event 50 ms later; only the first
        // call's result is returned.
        fun press(at: Long) = taps.onEvent(2, at).also { taps.onEvent(1, at + 50) }

        assertEquals(false, press(0))
        taps.arm()
        assertEquals(false, press(0))
        assertEquals(false, taps.onEvent(2, 10_000))
        assertEquals(false, taps.onEvent(2, 10_010))
        taps.onEvent(0, 10_020)
        assertEquals(false, press(50_000))
        assertEquals(true, press(52_000))
        taps.setLastTriggerMs(52_000)
        assertEquals(listOf(false, false, false), listOf(press(53_000), press(55_000), press(56_000)))
        assertEquals(true, press(57_000))
    }
}
