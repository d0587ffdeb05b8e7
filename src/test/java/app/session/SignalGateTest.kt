/*
 * Checks that SignalGate.check passes while the gate is open. Once close has been called, each
 * check throws CancellationException and flow stays true.
 */
package app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.concurrent.CancellationException

class SignalGateTest {
    @Test
    fun onceClosedEveryCheckCancelsAndTheFlagStaysRaised() {
        val gate = SignalGate()
        gate.check()
        assertEquals(false, gate.flow.value)
        gate.close()
        // Calling close a second time does not throw.
        gate.close()
        assertThrows(CancellationException::class.java) { gate.check() }
        assertEquals(true, gate.flow.value)
    }
}
