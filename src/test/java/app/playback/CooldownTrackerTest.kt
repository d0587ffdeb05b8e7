/*
 * Tests CooldownTracker, which counts playback failures per key against a PlaybackRetryPolicy and
 * starts a timed cooldown when the count reaches the limit. It reads time from the mutable now.
 * Server RetryDirectives can set the count, the limits and a retry-after, which is clamped. The
 * cases also cover how out-of-range policies fall back to DEFAULT, and which keys are kept when
 * the tracker has room for only one.
 */
package app.playback

import app.anime.PlaybackRetryPolicy
import app.anime.RetryDirective
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CooldownTrackerTest {
    private var now = 10_000L
    /**
     * Policy of 3 failures and a 30-second cooldown.
     */
    private val tracker = CooldownTracker(PlaybackRetryPolicy(3, 30), { now }, 8)

    @Test
    fun thirdFailureStartsTheCooldownWhichThenExpires() {
        tracker.recordFailure("ep1", null)
        assertFalse(tracker.recordFailure("ep1", null).enteredCooldown)
        assertTrue(tracker.canRetry("ep1"))
        val third = tracker.recordFailure("ep1", null)
        assertTrue(third.enteredCooldown)
        // The third failure starts the full 30 s cooldown for ep1 only; ep2 can still retry.
        assertEquals(30, third.remainingCooldownSeconds)
        assertFalse(tracker.canRetry("ep1"))
        assertTrue(tracker.canRetry("ep2"))

        now += 28_700
        // After 28_700 ms, 1_300 ms remain. That is shown rounded up as 2 s, and the next tick
        // comes in 300 ms, when the shown value drops to 1.
        assertEquals(2, tracker.remainingSeconds("ep1"))
        assertEquals(300L, tracker.nextTickDelayMs("ep1"))
        now += 1_300
        // At exactly 30_000 ms the cooldown is over, and the next failure starts a fresh count at
        // 1.
        assertTrue(tracker.canRetry("ep1"))
        assertEquals(1, tracker.recordFailure("ep1", null).attemptsUsed)

        tracker.recordFailure("ep1", null); tracker.recordFailure("ep1", null)
        // reset clears the two new failures, so ep1 can retry again.
        tracker.reset("ep1")
        assertTrue(tracker.canRetry("ep1"))
    }

    @Test
    fun serverDirectiveSetsCountsLimitsAndClampedRetryAfter() {
        val rejected = tracker.recordFailure("ep1", RetryDirective(429, "playback_retry_cooldown", "wait", 7200, 0, 0, 2, 0))
        // A retry-after of 7200 is clamped to 3600, and the directive's count of 2 is taken as the
        // attempts used.
        assertEquals(3600, rejected.remainingCooldownSeconds)
        assertEquals(2, rejected.attemptsUsed)
        assertEquals(3, rejected.maxRetries)
        // The maximum stays at the policy's 3, and the directive is reported as a server rejection
        // carrying its message.
        assertTrue(rejected.serverCooldownRejected)
        assertEquals("wait", rejected.serverMessage)

        // A 200 directive only adjusts limits: max 5, cooldown 60 and 4 attempts already used,
        // which still leaves ep2 able to retry.
        val limits = tracker.applyServerDirective("ep2", RetryDirective(200, null, null, 0, 60, 5, 4, 0))
        assertEquals(5, limits.maxRetries)
        assertEquals(60, limits.cooldownSeconds)
        assertEquals(4, limits.attemptsUsed)
        assertTrue(tracker.canRetry("ep2"))
        // The fifth failure reaches the server's max of 5 and uses its 60 s cooldown rather than
        // the policy's 30.
        assertEquals(60, tracker.recordFailure("ep2", null).remainingCooldownSeconds)

        // A blank key is not counted and never cools down.
        val blank = tracker.recordFailure(" ", null)
        assertEquals(0, blank.attemptsUsed)
        assertFalse(blank.enteredCooldown)
    }

    @Test
    fun outOfRangePolicyFallsBackAndEvictionKeepsCoolingKeys() {
        // Max 0 and cooldown 1 are out of range, so the whole policy becomes DEFAULT.
        val small = CooldownTracker(PlaybackRetryPolicy(0, 1), { now }, 1)
        assertEquals(PlaybackRetryPolicy.DEFAULT, small.policy)
        small.updatePolicy(PlaybackRetryPolicy(2, 4000))
        // Only the out-of-range cooldown 4000 is replaced by DEFAULT's; the valid max of 2 is
        // kept.
        assertEquals(PlaybackRetryPolicy(2, PlaybackRetryPolicy.DEFAULT.cooldownSeconds), small.policy)

        small.recordFailure("a", null); small.recordFailure("a", null)
        // With room for one key, a stays because it is cooling, and b is not kept, so its count
        // reads 0.
        small.recordFailure("b", null)
        assertFalse(small.canRetry("a"))
        assertEquals(0, small.applyServerDirective("b", null).attemptsUsed)
    }
}
