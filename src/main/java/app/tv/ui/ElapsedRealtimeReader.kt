/*
 * Supplies SystemClock.elapsedRealtime(), milliseconds since boot including deep sleep, as a
 * no-argument function.
 */
package app.tv.ui

import android.os.SystemClock

private object ElapsedRealtimeReader : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
