/*
 * Checks how BackoffGate turns a BackoffException into a local refusal window, using a clock
 * lambda that reads the mutable now field. A timed block lasts retryAt minus the server time, in
 * seconds, measured from the local clock when block is called. A later block replaces the current
 * one only if it ends later. A permanent block is never replaced and never lifted.
 */
package app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class BackoffGateTest {
    private var now = 10_000L
    /**
     * The lambda reads now on every call, so a test can move the gate's clock by changing now,
     * without building a new gate.
     */
    private val gate = BackoffGate { now }

    @Test
    fun aTimedBlockRefusesUntilItsServerDelayHasPassedOnTheLocalClock() {
        // retryAt 1060 against server time 1000 is a 60 s delay, so the block starts at local
        // 10_000 and ends at 70_000.
        val e = BackoffException(1060, 1000, false)
        gate.block(e)
        now += 59_999
        // At 69_999 the gate throws again, and assertSame shows it is the same exception object
        // that was passed to block.
        assertSame(e, assertThrows(BackoffException::class.java) { gate.throwIfBlocked() })
        now += 1
        gate.throwIfBlocked()
        assertNull(gate.currentBlock())
    }

    @Test
    fun delaysOutsideOneSecondToTwoDaysAreIgnored() {
        // Delays of 0 s, -1 s and 172_801 s (one over two days) are ignored, and so is a missing
        // retryAt; none of them creates a block.
        gate.block(BackoffException(1000, 1000, false))
        gate.block(BackoffException(999, 1000, false))
        gate.block(BackoffException(1000 + 172_801L, 1000, false))
        gate.block(BackoffException(null, 1000, false))
        assertNull(gate.currentBlock())
        gate.block(BackoffException(1000 + 172_800L, 1000, false))
        // A delay of exactly 172_800 s is accepted, and one millisecond before it ends the block
        // is still current.
        now += 172_799_999
        assertEquals(1000 + 172_800L, gate.currentBlock()!!.retryAt)
    }

    @Test
    fun theLongerBlockWinsAndAPermanentOneIsNeverLifted() {
        val long = BackoffException(1120, 1000, false)
        gate.block(long)
        // A 10 s block that arrives after a 120 s block does not shorten it.
        gate.block(BackoffException(1010, 1000, false))
        assertSame(long, gate.currentBlock())
        val longer = BackoffException(1200, 1000, false)
        gate.block(longer)
        assertSame(longer, gate.currentBlock())

        val permanent = BackoffException(null, 1000, true)
        gate.block(permanent)
        // Once a permanent block is set, a later timed block does not replace it, and it is still
        // current a year later.
        gate.block(BackoffException(100_000, 1000, false))
        now += 365L * 86_400_000
        assertSame(permanent, gate.currentBlock())
    }
}
