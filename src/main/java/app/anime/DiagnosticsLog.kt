package app.anime

import android.util.Log

/**
 * Status log of discovery: when the last refresh started, succeeded or failed (epoch seconds), the
 * serial of the policy last installed, and the last error. Failures are also written to the log.
 */
object DiagnosticsLog {
    data class Status(
        val startedAt: Long = 0L,
        val succeededAt: Long = 0L,
        val failedAt: Long = 0L,
        val serial: Long = 0L,
        val lastError: String = "",
    )

    @Volatile
    var status = Status()
        private set

    @Synchronized
    fun start(now: Long) {
        status = status.copy(startedAt = now)
    }

    @Synchronized
    fun success(now: Long, policy: ExchangeKey) {
        status = status.copy(succeededAt = now, serial = policy.serial, lastError = "")
    }

    @Synchronized
    fun failure(now: Long, error: Throwable) {
        status = status.copy(failedAt = now, lastError = error.javaClass.simpleName)
        Log.w(TAG, "discovery refresh failed", error)
    }

    @Synchronized
    fun update(policy: ExchangeKey) {
        status = status.copy(serial = policy.serial)
    }

    /** A failure outside a refresh (a background task or one endpoint of a fetch). */
    @Synchronized
    fun log(now: Long, error: Throwable) {
        status = status.copy(lastError = error.javaClass.simpleName)
        Log.w(TAG, "discovery task failed at $now", error)
    }

    private const val TAG = "Discovery"
}
