package app.anime

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature

/**
 * Verifies the two signed relay documents. The private relay list (a SignedEnvelope signed with
 * the discovery Ed25519 key over "eldetor-private-relay-v1\n" + payload) gives a RelaySnapshot;
 * the relay schedule (the same envelope shape, signed over "eldetor-relay-schedule-v1\n" +
 * payload with the schedule key) gives a RelaySchedule. Failures throw GeneralSecurityException.
 */
object RelayVerifier {
    private const val RELAY_DOMAIN = "eldetor-private-relay-v1\n"
    private const val SCHEDULE_DOMAIN = "eldetor-relay-schedule-v1\n"

    /**
     * Payload: {purpose, version, token, mode, expires_at, origins: [{id, origin, kind, purposes,
     * certificate_expires, weight, pins: [{spki, not_before, not_after}]}]}. A version below the
     * adopted one, or the adopted version under another token, is a rollback. The roots are the
     * ones the listed origins' certificates chain to; the TLS layer checks that chain.
     */
    fun verify(envelope: SignedEnvelope, key: ByteArray, roots: List<*>, now: Long, version: Long, token: String): RelaySnapshot {
        SignatureVerifier(key).verify(envelope.signature, RELAY_DOMAIN.toByteArray() + envelope.payload)
        val payload = JSONObject(String(envelope.payload, Charsets.UTF_8))
        if (payload.getString("purpose") != "eldetor-private-relay-v1") throw GeneralSecurityException("relay purpose")
        val snapshotVersion = payload.getLong("version")
        val snapshotToken = payload.getString("token")
        if (snapshotVersion < version || (snapshotVersion == version && version > 0L && snapshotToken != token)) {
            throw GeneralSecurityException("relay rollback")
        }
        val expiresAt = payload.getLong("expires_at")
        if (now >= expiresAt) throw GeneralSecurityException("relay list expired")
        val list = payload.getJSONArray("origins")
        val origins = (0 until list.length()).map { index ->
            val item = list.getJSONObject(index)
            val origin = originOf(item.getString("origin")) ?: throw GeneralSecurityException("relay origin")
            val purposes = item.getJSONArray("purposes").let { p -> (0 until p.length()).map { p.getString(it) }.toSet() }
            val pins = item.getJSONArray("pins").let { p ->
                (0 until p.length()).map {
                    val pin = p.getJSONObject(it)
                    TransportPin(pin.getString("spki"), pin.getLong("not_before"), pin.getLong("not_after"))
                }
            }
            PrivateRelayOrigin(item.getString("id"), origin, item.optString("kind"), purposes, item.optLong("certificate_expires"), item.optInt("weight"), pins)
        }
        return RelaySnapshot(snapshotVersion, snapshotToken, payload.getString("mode"), expiresAt, origins, envelope.text)
    }

    /** Verifies a stored envelope text again. */
    fun verify(envelope: String, key: ByteArray, roots: List<*>, now: Long, version: Long, token: String): RelaySnapshot =
        verify(SignedEnvelope.fromText(envelope), key, roots, now, version, token)

    /** Schedule payload: {revision, issued, expires, enabled, weights: {origin: weight}}; digest = SHA-256 hex of the text. */
    fun verify(text: String, key: PublicKey, now: Long): RelaySchedule {
        val envelope = SignedEnvelope.fromText(text)
        val algorithm = when (key.algorithm) {
            "EC" -> "SHA256withECDSA"
            "RSA" -> "SHA256withRSA"
            else -> "Ed25519"
        }
        val signature = Signature.getInstance(algorithm)
        signature.initVerify(key)
        signature.update(SCHEDULE_DOMAIN.toByteArray() + envelope.payload)
        if (!signature.verify(envelope.signature)) throw GeneralSecurityException("schedule signature")
        val payload = JSONObject(String(envelope.payload, Charsets.UTF_8))
        val expires = payload.getLong("expires")
        if (now >= expires) throw GeneralSecurityException("schedule expired")
        val weights = LinkedHashMap<String, Int>()
        payload.optJSONObject("weights")?.let { map ->
            map.keys().forEach { name -> originOf(name)?.let { weights[it] = map.getInt(name) } }
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return RelaySchedule(payload.getLong("revision"), payload.getLong("issued"), expires, payload.optBoolean("enabled", true), weights, digest, text)
    }

    /** A later revision, or the current document itself (same revision and digest). */
    fun isNewer(schedule: RelaySchedule, revision: Long, digest: String): Boolean =
        schedule.revision > revision || (schedule.revision == revision && schedule.digest == digest)

    /**
     * Usable now: enabled, not expired by the wall clock, and not expired by the monotonic time
     * elapsed since it was fetched (a wall clock set back does not prolong it).
     */
    fun isFresh(schedule: RelaySchedule?, now: Long, fetchedAt: Long, elapsedNanos: Long): Boolean =
        schedule != null && schedule.enabled && now < schedule.expires &&
            elapsedNanos / 1_000_000_000L < schedule.expires - fetchedAt

    /** The weight of each endpoint the schedule names, keyed by the endpoint as given. */
    fun resolve(schedule: RelaySchedule?, endpoints: List<*>, now: Long): Map<String, Int> {
        if (schedule == null || now >= schedule.expires) return emptyMap()
        val result = LinkedHashMap<String, Int>()
        for (endpoint in endpoints) {
            val address = endpoint as? String ?: continue
            val weight = originOf(address)?.let { schedule.weights[it] } as? Int ?: continue
            result[address] = weight
        }
        return result
    }

    /** "https://host" (":port" when not 443) of an https address; null for anything else. */
    fun originOf(address: String): String? {
        val url = address.trim().toHttpUrlOrNull() ?: return null
        if (!url.isHttps) return null
        return if (url.port == 443) "https://${url.host}" else "https://${url.host}:${url.port}"
    }
}
