package app.ui

import android.os.SystemClock
import app.anime.PlaybackRetryPolicy

/**
 * Limits manual playback retries per key (episode and line): policy.maxRetries retries are let
 * through, then retries wait policy.cooldownSeconds, after which the count starts again.
 */
class PlaybackRetryLimiter(
    var policy: PlaybackRetryPolicy = PlaybackRetryPolicy.DEFAULT,
    private val clockMs: () -> Long = SystemClock::elapsedRealtime,
) {
    private val attempts = HashMap<String, Int>()
    private val cooldownUntil = HashMap<String, Long>()

    /** True when a retry may run now; the retry is counted. */
    @Synchronized
    fun tryAcquire(key: String): Boolean {
        val now = clockMs()
        val until = cooldownUntil[key]
        if (until != null) {
            if (now < until) return false
            cooldownUntil.remove(key)
            attempts.remove(key)
        }
        val used = (attempts[key] ?: 0) + 1
        attempts[key] = used
        if (used >= policy.maxRetries) cooldownUntil[key] = now + policy.cooldownSeconds * 1_000L
        return true
    }

    @Synchronized
    fun remainingSeconds(key: String): Int {
        val until = cooldownUntil[key] ?: return 0
        return ((until - clockMs()).coerceAtLeast(0L) / 1_000L).toInt()
    }
}
