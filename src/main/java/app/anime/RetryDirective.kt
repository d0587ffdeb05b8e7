package app.anime

/**
 * What a failed play request tells about retrying (AnimeJsonParser.extractRetryDirective): the
 * HTTP status, the server's error code and message, the seconds to wait, and the server's retry
 * policy (cooldown seconds, max retries, attempts used, cooldown end in epoch seconds).
 */
data class RetryDirective(
    val statusCode: Int,
    val code: String?,
    val message: String?,
    val retryAfterSeconds: Int,
    val cooldownSeconds: Int,
    val maxRetries: Int,
    val attemptsUsed: Int,
    val cooldownUntil: Long,
) {
    /** The server refused the request because the title is cooling down. */
    val cooldownRejected: Boolean get() = code == "playback_retry_cooldown"
}
