package app.playback.decoder

/** A classified playback failure; the transient kinds (expired link, network, stall) are retryable. */
data class PlaybackError(
    val reason: ErrorKind,
    val httpStatus: Int? = null,
    val errorCode: Int = 0,
    val localPlayback: Boolean = false,
    val cause: Throwable? = null,
) {
    val retryable: Boolean
        get() = reason == ErrorKind.SOURCE_LINK_EXPIRED || reason == ErrorKind.NETWORK ||
            reason == ErrorKind.NETWORK_TIMEOUT || reason == ErrorKind.STALL_TIMEOUT
}
