package app.anime

import java.util.concurrent.atomic.AtomicLong

/** Process-wide version of the account's entitlements; advanced when they change, so playback caches reset. */
object EntitlementTracker {
    private val version = AtomicLong()

    fun get(): Long = version.get()

    fun advance(): Long = version.incrementAndGet()
}
