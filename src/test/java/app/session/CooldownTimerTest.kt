/*
 * Shows that CooldownTimer stays cooling for 3_600_000 ms after the latest extension time, and
 * that an earlier extension time never moves that end back.
 */
package app.session

import org.junit.Assert.assertEquals
import org.junit.Test

class CooldownTimerTest {
    @Test
    fun coolsDownForAnHourAfterTheLatestExtension() {
        val timer = CooldownTimer()
        assertEquals(false, timer.isCoolingDown(0))
        timer.extendCooldown(1_000)
        assertEquals(true, timer.isCoolingDown(3_600_999))
        assertEquals(false, timer.isCoolingDown(3_601_000))
        // Extending at 0 leaves the end at 3_601_000, so a call with an older timestamp does not
        // shorten the window.
        timer.extendCooldown(0)
        assertEquals(true, timer.isCoolingDown(3_600_999))
        // Extending at 2_000 moves the end to 3_602_000.
        timer.extendCooldown(2_000)
        assertEquals(true, timer.isCoolingDown(3_601_999))
    }
}
