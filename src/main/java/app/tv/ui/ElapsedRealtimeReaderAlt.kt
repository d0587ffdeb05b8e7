/*
 * Same as ElapsedRealtimeReader: each call returns the current SystemClock.elapsedRealtime()
 * milliseconds.
 */
package app.tv.ui

import android.os.SystemClock

internal object ElapsedRealtimeReaderAlt : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
