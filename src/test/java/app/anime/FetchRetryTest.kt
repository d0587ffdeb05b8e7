/*
 * Tests FetchRetry.fetchWithRetry, which runs a fetch lambda and repeats it once with its flag set
 * to true when the first try throws a ServiceException with status 403 or 418. The first lambda is
 * checked before that repeat: while it returns true the repeat runs, and when it returns false the
 * refusal ends in a CancellationException.
 */
package app.anime

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.concurrent.CancellationException

class FetchRetryTest {
    @Test
    fun refusedFetchIsRepeatedOnceWithTheFlagWhileActive() {
        // Both refusal statuses take the same path: the first call sees false, the repeat sees
        // true and its bytes are returned.
        for (status in listOf(403, 418)) {
            val flags = mutableListOf<Boolean>()
            val result = FetchRetry.fetchWithRetry({ true }) { retry: Boolean ->
                flags += retry
                if (!retry) throw ServiceException(status, 0, false) else byteArrayOf(1)
            }
            assertArrayEquals(byteArrayOf(1), result)
            assertEquals(listOf(false, true), flags)
        }
        var calls = 0
        assertThrows(ServiceException::class.java) {
            // A 500 failure, built with true as its last argument, is thrown after a single call
            // with no repeat.
            FetchRetry.fetchWithRetry({ true }) { _: Boolean -> calls++; throw ServiceException(500, 0, true) }
        }
        assertEquals(1, calls)
        assertThrows(CancellationException::class.java) {
            // With the activity check answering false, the 403 is not repeated and the caller gets
            // CancellationException instead.
            FetchRetry.fetchWithRetry({ false }) { retry: Boolean -> if (!retry) throw ServiceException(403, 0, false) else byteArrayOf(1) }
        }
        assertThrows(ServiceException::class.java) {
            // When the repeat fails as well, that second ServiceException reaches the caller.
            FetchRetry.fetchWithRetry({ true }) { _: Boolean -> throw ServiceException(418, 0, false) }
        }
    }
}
