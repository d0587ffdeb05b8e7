package app.anime

import android.content.Context
import app.session.Base64Codec
import app.session.ClientRuntimeConfig
import com.eldetor.app.network.EndpointResolution
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Chooses the API base URLs a SessionClient negotiates with: the private relay origins RelayCache
 * lists for "api" (in OriginSelector's weighted order, relay schedule weights standing in), then
 * the endpoints of the signed discovery configuration (DiscoveryResolver: DoH TXT bootstrap, then
 * the full configuration), the stored
 * preferred endpoint of the discovery state before the others. Origins that
 * failed within the last minute go last. [fetcher] is the ResourceFetcher its owner shares with the
 * SessionClient, so cancelling one cancels the other.
 */
class RelayManager(context: Context, val fetcher: ResourceFetcher) {
    private val appContext = context.applicationContext
    private val failures = ConcurrentHashMap<String, Long>()

    private val discovery: DiscoveryResolver by lazy {
        val config = ClientRuntimeConfig.resolveConfig()
        DiscoveryResolver(
            appContext,
            Base64Codec.decodeStandard(config.discoveryEd25519Key.trim()),
            config.discoveryNames.split(',').map { it.trim() }.filter { it.isNotEmpty() },
            DohResolver(),
        )
    }

    /** The endpoints to try in order, valid from now until the discovery policy expires. */
    @JvmName("resolveWithPolicy\$tv_release")
    fun resolveWithPolicy(): EndpointResolution {
        val now = System.currentTimeMillis() / 1000
        val accepted = discovery.fetchState(false)
        val policy = accepted.document.policy
        if (policy.expiresAt <= now) throw ExpiredRecordException()
        // The accepted configuration's hosts go to the shared DNS's secure resolver, with the answers restored under its digest.
        ResourceFetcher.companion.imageCache.updateEndpoints(accepted.document.endpoints.map { it.toString() },
            discovery.resolveDigest(accepted.digest) as Map<String, DohAddressAnswer>, false, accepted.digest) { host: String, answer: DohAddressAnswer ->
            discovery.verifyAnswer(accepted.digest, host, answer)
        }
        val origins = RelayCache.INSTANCE.originsFor("api", now).map { it as PrivateRelayOrigin }
        val weights = ScheduleCache.INSTANCE.resolveEndpoints(origins.map { it.origin })
        // A fresh schedule's weight stands in for the origin's own; OriginSelector draws the order by weight.
        val scheduled = origins.map { o -> (weights[o.origin] as? Number)?.let { PrivateRelayOrigin(o.id, o.origin, o.kind, o.purposes, o.certificateExpires, it.toInt(), o.pins) } ?: o }
        val relays = OriginSelector.selectOrigin(scheduled, "", emptySet<String>()) { n: Int -> Random.nextInt(n) }.first as List<*>
        val ordered = (relays.map { it.toString() } +
            listOf(discovery.digest).filter { it.isNotEmpty() } +
            accepted.document.endpoints.map { it.toString() }).distinct()
        val recent = ordered.filter { now - (failures[it] ?: Long.MIN_VALUE / 2) < 60 }
        return EndpointResolution(ordered - recent.toSet() + recent, now, policy.expiresAt)
    }

    fun noteConnectionFailure(endpoint: String) {
        failures[endpoint] = System.currentTimeMillis() / 1000
    }

    fun noteConnectionSuccess(endpoint: String) {
        failures.remove(endpoint)
        // Stores the endpoint as the preferred one of the discovery state (ResolverCore.selectEndpoint);
        // a relay origin is not listed there and is left out.
        discovery.isEndpointBlocked(endpoint)
    }

    /** A session on a plain origin should move once a pinned relay for the API is listed. */
    fun isRelayAvailable(baseUrl: String): Boolean =
        baseUrl.isNotEmpty() && !RelayCache.INSTANCE.isListed(baseUrl) &&
            RelayCache.INSTANCE.originsFor("api", System.currentTimeMillis() / 1000).isNotEmpty()
}
