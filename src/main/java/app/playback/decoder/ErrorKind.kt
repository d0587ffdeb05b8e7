package app.playback.decoder

/** Category of a playback failure, as ErrorClassifier sees it. */
enum class ErrorKind {
    SOURCE_LINK_EXPIRED, SOURCE_UNAVAILABLE, RATE_LIMITED, NETWORK, NETWORK_TIMEOUT, STALL_TIMEOUT,
    DECODE_FORMAT, NO_VIDEO_TRACK, SECURITY_TLS, OFFLINE_FILE_CORRUPTED, UNKNOWN,
}
