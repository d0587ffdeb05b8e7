package app.anime

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * The persisted discovery state (also called CacheState / DiscoveryCacheState by its callers): the
 * accepted bootstrap envelope with its sequence, digest and check time, the preferred API origin,
 * cached API host addresses, the verified transport configuration (standard Base64) with its own
 * sequence, digest and check time, the last refresh attempt, and a pending bootstrap envelope with
 * its check time. Times are epoch seconds. DiscoveryCacheSerializer encodes and validates it.
 */
data class EndpointConfig(
    val envelope: String,
    val highestSequence: Long,
    val envelopeSha256: String,
    val lastCheckedAtSec: Long,
    val preferredBaseUrl: String,
    val addressCache: Map<String, CachedApiAddress>,
    val transportEnvelope: String,
    val transportHighestSequence: Long,
    val transportSha256: String,
    val transportCheckedAtSec: Long,
    val lastRefreshAttemptSec: Long,
    val pendingBootstrapEnvelope: String,
    val pendingBootstrapCheckedAtSec: Long,
) {
    /** Each set bit of mask (bit i for value i) replaces that value with its default: "", 0 or no addresses. */
    constructor(
        envelope: String?, highestSequence: Long, envelopeSha256: String?, lastCheckedAtSec: Long,
        preferredBaseUrl: String?, addressCache: Map<String, CachedApiAddress>?, transportEnvelope: String?,
        transportHighestSequence: Long, transportSha256: String?, transportCheckedAtSec: Long,
        lastRefreshAttemptSec: Long, pendingBootstrapEnvelope: String?, pendingBootstrapCheckedAtSec: Long,
        mask: Int, marker: DefaultConstructorMarker?,
    ) : this(
        if (mask and 1 != 0) "" else envelope!!,
        if (mask and 2 != 0) 0L else highestSequence,
        if (mask and 4 != 0) "" else envelopeSha256!!,
        if (mask and 8 != 0) 0L else lastCheckedAtSec,
        if (mask and 16 != 0) "" else preferredBaseUrl!!,
        if (mask and 32 != 0) emptyMap() else addressCache!!,
        if (mask and 64 != 0) "" else transportEnvelope!!,
        if (mask and 128 != 0) 0L else transportHighestSequence,
        if (mask and 256 != 0) "" else transportSha256!!,
        if (mask and 512 != 0) 0L else transportCheckedAtSec,
        if (mask and 1024 != 0) 0L else lastRefreshAttemptSec,
        if (mask and 2048 != 0) "" else pendingBootstrapEnvelope!!,
        if (mask and 4096 != 0) 0L else pendingBootstrapCheckedAtSec,
    )

    companion object {
        /** A copy of state where each set bit of mask keeps the value state already has. */
        @JvmStatic
        fun copy(
            state: EndpointConfig, envelope: String?, highestSequence: Long, envelopeSha256: String?, lastCheckedAtSec: Long,
            preferredBaseUrl: String?, addressCache: Map<String, CachedApiAddress>?, transportEnvelope: String?,
            transportHighestSequence: Long, transportSha256: String?, transportCheckedAtSec: Long,
            lastRefreshAttemptSec: Long, pendingBootstrapEnvelope: String?, pendingBootstrapCheckedAtSec: Long,
            mask: Int, marker: Any?,
        ): EndpointConfig = EndpointConfig(
            if (mask and 1 != 0) state.envelope else envelope!!,
            if (mask and 2 != 0) state.highestSequence else highestSequence,
            if (mask and 4 != 0) state.envelopeSha256 else envelopeSha256!!,
            if (mask and 8 != 0) state.lastCheckedAtSec else lastCheckedAtSec,
            if (mask and 16 != 0) state.preferredBaseUrl else preferredBaseUrl!!,
            if (mask and 32 != 0) state.addressCache else addressCache!!,
            if (mask and 64 != 0) state.transportEnvelope else transportEnvelope!!,
            if (mask and 128 != 0) state.transportHighestSequence else transportHighestSequence,
            if (mask and 256 != 0) state.transportSha256 else transportSha256!!,
            if (mask and 512 != 0) state.transportCheckedAtSec else transportCheckedAtSec,
            if (mask and 1024 != 0) state.lastRefreshAttemptSec else lastRefreshAttemptSec,
            if (mask and 2048 != 0) state.pendingBootstrapEnvelope else pendingBootstrapEnvelope!!,
            if (mask and 4096 != 0) state.pendingBootstrapCheckedAtSec else pendingBootstrapCheckedAtSec,
        )
    }
}
