/*
 * Checks that CheckedMath's add, multiply and Long-to-Int helpers return exact results in range
 * and throw ArithmeticException instead of wrapping on overflow.
 */
package app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CheckedMathTest {
    @Test
    fun overflowThrowsInsteadOfWrapping() {
        assertEquals(-2L, CheckedMath.addExact(-5, 3))
        assertEquals(3_000_000_000_000L, CheckedMath.multiplyExact(3_000_000_000L, 1000L))
        assertEquals(-5, CheckedMath.toIntExact(-5))
        // The Int overload is tested too: 256 × -256 fits in an Int.
        assertEquals(-65536, CheckedMath.multiplyExact(256, -256))
        // Long.MIN_VALUE × -1 overflows because its magnitude is one more than Long.MAX_VALUE.
        // 65536 × 65536 is 2^32, too big for an Int. 1 shl 31 is one above Int.MAX_VALUE.
        val overflows = listOf(
            { CheckedMath.addExact(Long.MAX_VALUE, 1) },
            { CheckedMath.addExact(Long.MIN_VALUE, -1) },
            { CheckedMath.multiplyExact(Long.MAX_VALUE / 2, 3L) },
            { CheckedMath.multiplyExact(Long.MIN_VALUE, -1L) },
            { CheckedMath.multiplyExact(65536, 65536) },
            { CheckedMath.toIntExact(1L shl 31) })
        for (op in overflows) assertThrows(ArithmeticException::class.java) { op() }
    }
}
