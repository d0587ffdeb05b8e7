/*
 * Requests the TV manifest for a device ABI through the session client on the IO dispatcher and
 * parses the returned JSON.
 */
package app.tv

import android.net.Uri
import app.session.SessionClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class ManifestFetcher(private val secure: SessionClient) {

    suspend fun fetchManifest(abi: String): TvManifest = withContext(Dispatchers.IO) {
        // Only the normalized ABI is URL-encoded into the query.
        val normalized = TvManifest.Companion().normalizeAbi(abi)
        val active = coroutineContext
        val payload = secure.sendRequest(
            "GET",
            "/tv/v1/manifest?abi=${Uri.encode(normalized)}",
            null, null, { active.isActive },
        )
        TvManifest.Companion().fromJson(payload)
    }

    companion object {
        @JvmField
        val MAX_ATTEMPTS: Int = SessionClient.MAX_ATTEMPTS
    }
}
