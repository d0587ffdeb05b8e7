package app.anime

/** A verified private relay list: its version and token, mode, expiry and the listed origins. */
data class RelaySnapshot(
    val version: Long,
    val token: String,
    val mode: String,
    val expiresAt: Long,
    val origins: List<PrivateRelayOrigin>,
    val envelope: String,
) {
    /** Origins serving this purpose that hold a pin valid at `now`, weight order kept as listed. */
    fun originsFor(purpose: String, now: Long): List<PrivateRelayOrigin> =
        if (mode != "enforce" || now >= expiresAt) emptyList()
        else origins.filter { purpose in it.purposes && it.getPinsAt(now).isNotEmpty() }
}
