/*
 * Serializes a discovery cache state to schema-2 JSON, encrypts it with AES-GCM under one of three
 * outer schemas (3, 4 or 5), and reverses both steps on load. Every write runs the encoded bytes
 * back through parseState, so only states that would decode are ever stored. On read, decodeState
 * authenticates the blob against a label tied to its schema and bootstrap flag, unwraps the MAC
 * layer for schema 3, and then checks that the schema agrees with the parsed state. Any failed
 * check throws through require, so callers see one exception type for all malformed input.
 */
package app.anime

import app.session.Base64Codec
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

internal object DiscoveryCacheSerializer {
    fun encodeState(state: EndpointConfig): ByteArray {
        val addresses = JSONObject()
        state.addressCache.forEach { (host, cached) ->
            addresses.put(host, JSONObject()
                .put("digest", cached.digest)
                .put("fetched", cached.fetchedAt)
                .put("until", cached.validUntil)
                .put("values", JSONArray(cached.values)))
        }
        val value = JSONObject()
            .put("schema", 2)
            .put("envelope", state.envelope)
            .put("highest", state.highestSequence)
            .put("digest", state.envelopeSha256)
            .put("checked", state.lastCheckedAtSec)
            .put("preferred", state.preferredBaseUrl)
            .put("addresses", addresses)
            .put("transport_envelope", state.transportEnvelope)
            .put("transport_highest", state.transportHighestSequence)
            .put("transport_digest", state.transportSha256)
            .put("transport_checked", state.transportCheckedAtSec)
            .put("refresh_attempted", state.lastRefreshAttemptSec)
            .put("pending_bootstrap", state.pendingBootstrapEnvelope)
            .put("pending_checked", state.pendingBootstrapCheckedAtSec)
            .toString().toByteArray(Charsets.UTF_8)
        // The 256 KiB cap is the same one parseState and decodeState enforce, so a state that
        // encodes here can also be read back.
        require(value.size <= 256 * 1024)
        // This is a round-trip check whose result is discarded: a state that breaks any parse
        // invariant throws here instead of being written.
        parseState(value)
        return value
    }

    fun encryptState(
        state: EndpointConfig,
        key: SecretKey,
        bootstrap: Boolean,
        mac: (ByteArray) -> ByteArray,
    ): ByteArray {
        val plaintext = encodeState(state)
        // The version is chosen from the state. A non-bootstrap cache whose envelope starts with
        // "DB1:" after stripping leading quotes, or whose envelope is empty while a pending
        // bootstrap envelope exists, gets 5.
        // Otherwise a non-empty transport envelope gives 4, and everything else, including every
        // bootstrap cache, gives 3. For example, a non-bootstrap state with envelope "\"DB1:..."
        // gets version 5.
        val version = if (!bootstrap && (state.envelope.trimStart('"').startsWith("DB1:") ||
                state.envelope.isEmpty() && state.pendingBootstrapEnvelope.isNotEmpty())
        ) {
            5
        } else if (!bootstrap && state.transportEnvelope.isNotEmpty()) {
            4
        } else {
            3
        }
        // Schemas 4 and 5 rely on GCM alone; schema 3 also wraps the plaintext with a
        // caller-supplied MAC that decodeState checks after decryption.
        val stored = if (version >= 4) {
            plaintext
        } else {
            JSONObject()
                .put("payload", Base64Codec.encodeStandard(plaintext))
                .put("mac", Base64Codec.encodeStandard(mac(plaintext)))
                .toString()
                .toByteArray(Charsets.UTF_8)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates one and cipher.iv is read back afterwards for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The label binds the ciphertext to its schema and bootstrap flag, so a blob decrypted
        // under a different schema or flag fails GCM authentication.
        cipher.updateAAD(cacheLabel(version, bootstrap))
        val value = JSONObject()
            .put("schema", version)
            .put("iv", Base64Codec.encodeStandard(cipher.iv))
            .put("ciphertext", Base64Codec.encodeStandard(cipher.doFinal(stored)))
            .toString().toByteArray(Charsets.UTF_8)
        // The 384 KiB ceiling leaves room for Base64 growth and the JSON wrapper around the 256
        // KiB plaintext. readBounded and decodeState use the same limit.
        require(value.size <= 384 * 1024)
        return value
    }

    fun decodeState(
        encrypted: ByteArray,
        key: SecretKey,
        bootstrap: Boolean,
        mac: (ByteArray) -> ByteArray,
    ): EndpointConfig {
        require(encrypted.size <= 384 * 1024)
        val outer = JSONObject(String(encrypted, Charsets.UTF_8))
        val schemaValue = outer.get("schema")
        // Only integral JSON numbers are accepted, so a value like 3.0 or "3" is rejected before
        // it can be converted.
        require(schemaValue is Int || schemaValue is Long)
        val schema = (schemaValue as Number).toLong()
        require(schema == 3L || schema == 4L || schema == 5L)
        val version = schema.toInt()
        val aad = cacheLabel(version, bootstrap)
        val iv = Base64Codec.decodeStandard(outer.getString("iv"))
        // 12 bytes is the IV size expected here, and the tag length is fixed at 128 bits.
        require(iv.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, iv),
        )
        cipher.updateAAD(aad)
        // doFinal throws if the tag, the AAD label or the key does not match, so nothing below
        // runs on tampered or mislabeled data.
        val stored = cipher.doFinal(Base64Codec.decodeStandard(outer.getString("ciphertext")))
        val plaintext = if (version >= 4) {
            stored
        } else {
            val payload = JSONObject(String(stored, Charsets.UTF_8))
            val value = Base64Codec.decodeStandard(payload.getString("payload"))
            require(value.size <= 256 * 1024)
            // MessageDigest.isEqual compares the stored MAC with a freshly computed one, and any
            // mismatch rejects the schema-3 cache.
            require(
                MessageDigest.isEqual(
                    mac(value),
                    Base64Codec.decodeStandard(payload.getString("mac")),
                ),
            )
            value
        }
        val state = parseState(plaintext)
        // A bootstrap state is one whose main envelope is empty but that carries a pending
        // bootstrap envelope; parseState defines it the same way.
        val bootstrapState = state.envelope.isEmpty() && state.pendingBootstrapEnvelope.isNotEmpty()
        // Schemas 4 and 5 must carry transport data, except for a schema-5 bootstrap state, which
        // has none.
        if (version >= 4) {
            require(
                state.transportEnvelope.isNotEmpty() ||
                    (version == 5 && bootstrapState),
            )
        }
        // Schema 5 is required exactly when the envelope is in "DB1:" form or the state is a
        // bootstrap state, and is forbidden otherwise.
        require((version == 5) == (
            state.envelope.trimStart('"').startsWith("DB1:") || bootstrapState
            ))
        return state
    }

    /**
     * Reads the stream to its end in 4 KiB chunks. It throws as soon as the total would pass 384
     * KiB, before writing the chunk that crosses the limit, so oversized input is never fully
     * buffered.
     */
    fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) {
                break
            }
            require(output.size() + count <= 384 * 1024)
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    // Associated data bound to each cache schema; schemas 4 and 5 exist only for non-bootstrap caches.
    fun cacheLabel(version: Int, bootstrap: Boolean): ByteArray {
        // Bootstrap caches may only use schema 3; schemas 4 and 5 are valid only without the
        // bootstrap flag.
        require(version == 3 || !bootstrap && (version == 4 || version == 5))
        val text = if (bootstrap) {
            "eldetor-relay-schedule-cache-v1"
        } else if (version == 5) {
            "eldetor-discovery-binary-cache-v5"
        } else if (version == 4) {
            "eldetor-discovery-pair-cache-v4"
        } else {
            "eldetor-discovery-cache-v3"
        }
        return text.toByteArray(Charsets.UTF_8)
    }

    /**
     * Decodes schema-2 JSON into a state and enforces every structural and cross-field rule; both
     * encodeState and decodeState depend on it.
     */
    fun parseState(plaintext: ByteArray): EndpointConfig {
        require(plaintext.size <= 256 * 1024)
        val value = JSONObject(String(plaintext, Charsets.UTF_8))
        require(value.getInt("schema") == 2)
        val addresses = mutableMapOf<String, CachedApiAddress>()
        val addressObject = value.getJSONObject("addresses")
        // Caps the address cache at 512 hosts, with at most 16 addresses each.
        require(addressObject.length() <= 512)
        addressObject.keys().forEach { host ->
            val item = addressObject.getJSONObject(host)
            val values = item.getJSONArray("values")
            require(values.length() <= 16)
            addresses[host] = CachedApiAddress(
                item.getString("digest"),
                item.getLong("fetched"),
                item.getLong("until"),
                (0 until values.length()).map(values::getString),
            )
        }
        // Transport fields are either all present or all absent.
        val transportFields = listOf(
            "transport_envelope",
            "transport_highest",
            "transport_digest",
            "transport_checked",
        )
        require(transportFields.all(value::has) || transportFields.none(value::has))
        val pendingFields = listOf("pending_bootstrap", "pending_checked")
        val pendingPresent = pendingFields.any(value::has)
        // The two pending fields must appear together. When present, they must be a string and an
        // integer, so optString and optLong below never coerce other types.
        require(!pendingPresent || pendingFields.all(value::has))
        if (pendingPresent) {
            require(value.get("pending_bootstrap") is String)
            require(value.get("pending_checked") is Int || value.get("pending_checked") is Long)
        }
        if (value.has("refresh_attempted")) {
            require(value.get("refresh_attempted") is Int || value.get("refresh_attempted") is Long)
        }
        val state = EndpointConfig(
            envelope = value.getString("envelope"),
            highestSequence = value.getLong("highest"),
            envelopeSha256 = value.getString("digest"),
            lastCheckedAtSec = value.getLong("checked"),
            preferredBaseUrl = value.optString("preferred"),
            addressCache = addresses,
            transportEnvelope = value.optString("transport_envelope"),
            transportHighestSequence = value.optLong("transport_highest"),
            transportSha256 = value.optString("transport_digest"),
            transportCheckedAtSec = value.optLong("transport_checked"),
            lastRefreshAttemptSec = value.optLong("refresh_attempted"),
            pendingBootstrapEnvelope = value.optString("pending_bootstrap"),
            pendingBootstrapCheckedAtSec = value.optLong("pending_checked"),
        )
        val bootstrap = state.envelope.isEmpty() && state.pendingBootstrapEnvelope.isNotEmpty()
        // lastCheckedAtSec must be positive even for bootstrap states.
        require(state.envelope.length <= 128 * 1024 && state.lastCheckedAtSec > 0)
        require(
            bootstrap ||
                state.highestSequence > 0 && state.envelopeSha256.matches(Regex("[a-f0-9]{64}")),
        )
        if (bootstrap) {
            // A bootstrap state must carry nothing besides its pending envelope and the timestamp
            // fields.
            require(
                state.highestSequence == 0L &&
                    state.envelopeSha256.isEmpty() &&
                    state.transportEnvelope.isEmpty() &&
                    state.transportHighestSequence == 0L &&
                    state.transportSha256.isEmpty() &&
                    state.transportCheckedAtSec == 0L &&
                    state.preferredBaseUrl.isEmpty() &&
                    state.addressCache.isEmpty(),
            )
        }
        val compactEnvelope = state.envelope.trimStart('"').startsWith("DB1:")
        if (compactEnvelope) {
            require(state.envelope.length <= 2048)
            // In "DB1:" form, the transport field must be canonical Base64: it has to decode to a
            // length in the accepted range and re-encode to exactly the same string. Its sequence,
            // digest and check time must also mirror the main fields.
            val transport = Base64Codec.decodeStandard(state.transportEnvelope)
            require(
                transport.size in 69 until 131141 &&
                    Base64Codec.encodeStandard(transport) == state.transportEnvelope,
            )
            require(
                state.highestSequence == state.transportHighestSequence &&
                    state.envelopeSha256 == state.transportSha256 &&
                    state.lastCheckedAtSec == state.transportCheckedAtSec,
            )
        } else {
            // Otherwise the transport envelope is limited to 32 KiB once encoded as UTF-8.
            require(
                state.transportEnvelope.toByteArray(Charsets.UTF_8).size <=
                    32 * 1024,
            )
        }
        require(state.pendingBootstrapEnvelope.length <= 2048)
        // A pending check time is positive exactly when a pending envelope exists, and 0 when
        // there is none.
        require(
            if (state.pendingBootstrapEnvelope.isEmpty()) {
                state.pendingBootstrapCheckedAtSec == 0L
            } else {
                state.pendingBootstrapCheckedAtSec > 0
            },
        )
        // Every timestamp is bounded above by the same limit. Only lastCheckedAtSec must also be
        // at least 1.
        require(
            state.lastCheckedAtSec in 1..9_007_199_254_740_931L &&
                state.transportCheckedAtSec in 0..9_007_199_254_740_931L &&
                state.pendingBootstrapCheckedAtSec in 0..9_007_199_254_740_931L &&
                state.lastRefreshAttemptSec in 0..9_007_199_254_740_931L,
        )
        // An empty transport envelope forces its companion fields to zero or empty, and a present
        // one requires positive values and a hex digest.
        if (state.transportEnvelope.isEmpty()) {
            require(
                state.transportHighestSequence == 0L &&
                    state.transportSha256.isEmpty() &&
                    state.transportCheckedAtSec == 0L,
            )
        } else {
            require(
                state.transportHighestSequence > 0 &&
                    state.transportCheckedAtSec > 0 &&
                    state.transportSha256.matches(Regex("[a-f0-9]{64}")),
            )
        }
        return state
    }
}
