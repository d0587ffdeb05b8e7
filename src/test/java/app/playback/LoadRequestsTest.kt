/*
 * Tests LoadRequests: the three flags each DownloadTrigger yields, as changed by the two boolean
 * arguments, and the inclusive check of whether an expiry lies within a margin of now.
 */
package app.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LoadRequestsTest {
    @Test
    fun triggersPickReloadAndRefreshFlags() {
        // Initial sets no flags, and LineSwitch sets the first and the third.
        assertEquals(AnimeLoadRequestFlags(false, false, false), LoadRequests.flagsForTrigger(DownloadTrigger.Initial, false, false))
        assertEquals(AnimeLoadRequestFlags(true, false, true), LoadRequests.flagsForTrigger(DownloadTrigger.LineSwitch, false, false))
        assertEquals(AnimeLoadRequestFlags(true, true, true), LoadRequests.flagsForTrigger(DownloadTrigger.AutoRecover, false, false))
        // With the third argument true, AutoRecover drops the middle flag, while ManualRetry keeps
        // it.
        assertEquals(AnimeLoadRequestFlags(true, false, true), LoadRequests.flagsForTrigger(DownloadTrigger.AutoRecover, false, true))
        assertEquals(AnimeLoadRequestFlags(true, true, true), LoadRequests.flagsForTrigger(DownloadTrigger.ManualRetry, false, true))
    }

    @Test
    fun expiryCountsWithinTheMargin() {
        // 1_000 + 30_000 = 31_000 still counts as near expiry; one millisecond later does not.
        assertTrue(LoadRequests.isNearExpiry(31_000L, 1_000, 30_000))
        assertFalse(LoadRequests.isNearExpiry(31_001L, 1_000, 30_000))
        // A null expiry or an expiry of 0 is never near.
        assertFalse(LoadRequests.isNearExpiry(null, 1_000, 30_000))
        assertFalse(LoadRequests.isNearExpiry(0L, 1_000, 30_000))
    }
}
