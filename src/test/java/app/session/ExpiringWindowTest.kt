/*
 * Covers ExpiringWindow, which opens when it is created on the injected clock and lets only one of
 * fire or cancel succeed. A successful cancel calls the callback, which the test counts in
 * cancels.
 */
package app.session

import org.junit.Assert.assertEquals
import org.junit.Test

class ExpiringWindowTest {
    private var now = 1_000L
    private var cancels = 0
    private fun window() = ExpiringWindow({ now }, { cancels++ })

    @Test
    fun firingInsideTheWindowWinsOverALaterCancel() {
        val w = window()
        // 1_499 ms after creation is still inside the window. The next test shows that 1_500 ms is
        // outside it.
        now += 1_499
        assertEquals(true, w.fireIfWithinWindow())
        assertEquals(false, w.isWithinWindow)
        // After a successful fire, cancel returns false and the callback is not called.
        assertEquals(false, w.cancel())
        assertEquals(0, cancels)
    }

    @Test
    fun afterTheWindowOrOnABackwardClockOnlyCancelWorksAndOnlyOnce() {
        val late = window()
        now += 1_500
        assertEquals(false, late.fireIfWithinWindow())
        assertEquals(true, late.cancel())
        assertEquals(false, late.cancel())
        assertEquals(1, cancels)

        val back = window()
        // A clock that has gone back before the creation time counts as outside the window, so
        // fire fails.
        now -= 1
        assertEquals(false, back.fireIfWithinWindow())
    }
}
