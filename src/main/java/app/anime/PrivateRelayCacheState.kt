package app.anime

/** The relay list state kept on disk: the verified envelope text with its version, token and save time. */
data class PrivateRelayCacheState(
    val envelope: String,
    val version: Long,
    val token: String,
    val savedAt: Long,
)
