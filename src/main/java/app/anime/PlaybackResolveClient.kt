/*
 * Builds signed, encrypted requests to the playback resolve endpoint from a delegation JSON
 * object, sends them, and checks and decodes the replies. buildClientRequest validates the
 * delegation's RSA transport key and its URL-safe Base64 grant, signs a binding string with this
 * instance's EC key, and wraps the plaintext in a SecureSession. fetchPlaybackResponse and
 * postDelegation send that session's packet and decode the reply through the same session object,
 * so each request and its response stay paired within one call. A shared single-thread daemon
 * executor polls the caller's active flag and cancels calls in flight. runGuarded turns every
 * failure except cancellation into InvalidResponseException, and runWithFallback uses the
 * exception type to decide whether to run the fallback.
 */
package app.anime

import app.session.Base64Codec
import app.session.IsoDateTime
import app.session.SecureSession
import app.session.TransportProfile
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.InterruptedIOException
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CancellationException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Unless a pair is passed in, each instance generates a new P-256 key pair, so proofs from sign
 * and keyFingerprint differ between such instances.
 */
class PlaybackResolveClient(
    private val pair: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair(),
    private val http: OkHttpClient = DEFAULT_HTTP_CLIENT,
) {
    // This is the standard Base64 of the whole X.509-encoded public key, not a digest of it.
    val keyFingerprint: String = Base64Codec.encodeStandard(pair.public.encoded)

    // Builds the normal request with no failure report, so the binding is just grant, a dot and
    // signature, and the plaintext has no action field.
    fun resolve(delegation: JSONObject): SecureSession =
        buildClientRequest(delegation, null)

    fun resolveFailure(
        delegation: JSONObject,
        episode: String,
        generation: String,
        reason: String,
    ): SecureSession =
        runGuarded {
            // The allowed characters for episode and generation exclude '.', and reason must be
            // one of two fixed words, so these fields cannot blur the dot-joined binding built
            // later.
            require(episode.matches(EpisodeRegex))
            require(generation.matches(GenerationRegex))
            require(reason in setOf("empty_response", "empty_model"))
            buildClientRequest(
                delegation,
                ClientFailure(episode, generation, reason),
            )
        }

    private fun buildClientRequest(
        envelope: JSONObject,
        failure: ClientFailure?,
    ): SecureSession =
        runGuarded {
            // Every field is read through requireString, so a missing key and a non-string value
            // both end in InvalidResponseException through runGuarded.
            require(envelope.requireString("transport_profile") == TransportProfile.PLAYBACK.value)
            val node = envelope.requireString("node")
            val epoch = envelope.requireString("epoch")
            val keyId = envelope.requireString("transport_key_id")
            require(node.matches(NodeRegex) && epoch.matches(EpochRegex) && keyId.matches(KeyIdRegex))
            val publicKeyText = envelope.requireString("transport_public_key")
            // Length is bounded before decoding, and re-encoding must give back the exact text, so
            // only one spelling of each key passes.
            require(publicKeyText.length in 1..2048)
            val publicDer = Base64Codec.decodeStandard(publicKeyText)
            // Only the canonical encoding of the key is accepted.
            require(Base64Codec.encodeStandard(publicDer) == publicKeyText)
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer)) as RSAPublicKey
            // Only 2048- or 3072-bit RSA keys with exponent 65537 are accepted, and the parsed key
            // must re-encode to the same DER bytes.
            require(publicKey.modulus.bitLength() in setOf(2048, 3072) &&
                publicKey.publicExponent == BigInteger.valueOf(65537L) &&
                publicKey.encoded.contentEquals(publicDer))
            val digest = MessageDigest.getInstance("SHA-256").digest(publicDer)
            // keyId must be the lowercase hex SHA-256 of the DER. The mask keeps a byte of -1 as
            // "ff" instead of a sign-extended value.
            require(digest.joinToString("") { "%02x".format(it.toInt() and 255) } == keyId)
            val grant = envelope.requireString("grant")
            val signature = envelope.requireString("signature")
            val signingKeyId = envelope.requireString("key_id")
            require(grant.length in 1..32768 && signature.length in 1..256 && signingKeyId.length in 1..128)
            val decoded = JSONObject(String(Base64Codec.decodeUrlSafe(grant), Charsets.UTF_8))
            // The grant's JSON version must be the integer 2, so 2.0 or "2" fail. Its node, epoch
            // and key id must equal the envelope's, which ties the grant to this transport key.
            require(decoded.get("version") == 2 &&
                decoded.get("node") == node &&
                decoded.get("epoch") == epoch &&
                decoded.get("transport_key_id") == keyId)
            // Example: grant "g", signature "s" and failure (e1, g1, empty_model) give
            // "g.s.client_upstream_failure.e1.g1.empty_model". With no failure the binding is
            // "g.s".
            val binding = "$grant.$signature${failure?.let {
                ".client_upstream_failure." + it.episode + "." + it.generation + "." + it.reason
            } ?: ""}"
            val plaintext = JSONObject()
                .put("grant", grant)
                .put("signature", signature)
                .put("key_id", signingKeyId)
                .put("proof", sign(binding))
            // The failure fields are repeated in the plaintext with the same values that were
            // signed inside the binding.
            if (failure != null) {
                plaintext
                    .put("action", "client_upstream_failure")
                    .put("episode_id", failure.episode)
                    .put("identity_generation", failure.generation)
                    .put("reason", failure.reason)
            }
            // The request binding joins method, path, node, key id and epoch with newlines, and
            // the finished packet may not exceed 34816 bytes.
            SecureSession(
                publicKey,
                "POST\n$PATH\n$node\n$keyId\n$epoch",
                plaintext.toString().toByteArray(Charsets.UTF_8),
                TransportProfile.PLAYBACK,
            ).also { require(it.packet.size <= 34816) }
        }

    // JSONObject.get throws for a missing key, and the check rejects numbers, booleans and nested
    // objects.
    private fun JSONObject.requireString(name: String): String {
        val value = get(name)
        require(value is String)
        return value
    }

    // Produces the ECDSA signature over the UTF-8 binding with the private key, as URL-safe
    // Base64. This is the proof placed in each request.
    fun sign(binding: String): String {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(pair.private)
            update(binding.toByteArray(Charsets.UTF_8))
        }.sign()
        return Base64Codec.encodeUrlSafe(signature)
    }

    fun fetchPlaybackResponse(delegation: JSONObject, active: () -> Boolean): JSONObject {
        if (!active()) throw CancellationException()
        // Only an https URL with exactly PATH, no user info, no query and no fragment is accepted.
        // A parse error also becomes InvalidResponseException.
        val endpoint = runGuarded {
            val url = delegation.getString("url").toHttpUrl()
            require(url.isHttps && url.username.isEmpty() && url.password.isEmpty() &&
                url.encodedPath == PATH && url.query == null && url.fragment == null)
            url
        }
        val session = resolve(delegation)
        val call = RelayDiagnostics.withDiagnostics(http, endpoint.toString(), "playback_resolve").newCall(Request.Builder().url(endpoint)
            .post(session.packet.toRequestBody("application/octet-stream".toMediaType()))
            .build())
        // Polls the caller's state and cancels the call once it is no longer wanted.
        val watching = AtomicBoolean(true)
        // Starts at once and runs every 50 ms. OkHttp's Call.cancel makes the blocked execute call
        // fail, which stops waiting on the network.
        val watcher = CANCEL_EXECUTOR.scheduleAtFixedRate({
            cancelIfInactive(watching, active, call)
        }, 0L, 50L, TimeUnit.MILLISECONDS)
        return try {
            call.execute().use { response ->
                if (!active()) throw CancellationException()
                runGuarded {
                    require(response.header("Content-Type") == "application/octet-stream")
                }
                val responseBody = runGuarded { response.body ?: throw InvalidResponseException() }
                // The raw body is read in 8192-byte chunks up to the profile's packet limit.
                val body = responseBody.byteStream().use { it.readAll(8192, TransportProfile.PLAYBACK.maxPacketBytes) }
                val decoded = runGuarded {
                    // decodeResponse also receives the status code, and decoded plaintext above 1
                    // MiB is rejected.
                    val plaintext = session.decodeResponse(response.code, body)
                    require(plaintext.size <= 1048576)
                    JSONObject(String(plaintext, Charsets.UTF_8)).also { value ->
                        if (response.isSuccessful) {
                            if (value.opt("media_transport") == "client_upstream") {
                                require(value.opt("client_request") is JSONObject)
                            } else {
                                require(!value.has("client_request") && !value.getString("url").isBlank())
                            }
                            require(IsoDateTime.parseMillis(value.getString("expires_at")) > System.currentTimeMillis())
                        }
                    }
                }
                if (!active()) throw CancellationException()
                if (!response.isSuccessful) {
                    // Only the three status and code pairs listed get their own exception types.
                    // For example, 502 with playback_upstream_unavailable becomes
                    // UnavailableException, which runWithFallback sends straight to the fallback.
                    throw when {
                        response.code == 502 && decoded.opt("code") == "playback_upstream_unavailable" ->
                            UnavailableException()
                        response.code == 409 && decoded.opt("code") == "playback_policy_changed" ->
                            TransientException()
                        response.code == 502 && decoded.opt("code") == "playback_identity_unavailable" ->
                            RetryableException()
                        else -> InvalidResponseException()
                    }
                }
                decoded
            }
        } finally {
            // The flag is cleared first, so a watcher tick that runs after return cannot cancel
            // anything. removeOnCancelPolicy then drops the cancelled task from the queue.
            watching.set(false)
            watcher.cancel(false)
        }
    }

    // Reports a client upstream failure with one-second timeouts and no retries or redirects. It
    // returns true only for a 202 reply whose plaintext has accepted true and state queued, and
    // otherwise throws.
    fun postDelegation(
        delegation: JSONObject,
        episode: String,
        generation: String,
        reason: String,
        active: () -> Boolean,
    ): Boolean {
        if (!active()) throw CancellationException()
        val endpoint = runGuarded {
            val url = delegation.getString("url").toHttpUrl()
            require(url.isHttps && url.username.isEmpty() && url.password.isEmpty() &&
                url.encodedPath == PATH && url.query == null && url.fragment == null)
            url
        }
        val session = resolveFailure(delegation, episode, generation, reason)
        val delegationClient = http.newBuilder()
            .callTimeout(1, TimeUnit.SECONDS)
            .connectTimeout(1, TimeUnit.SECONDS)
            .readTimeout(1, TimeUnit.SECONDS)
            .writeTimeout(1, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        return CancellationScope.INSTANCE.runWithActive(active) {
            val call = RelayDiagnostics.withDiagnostics(delegationClient, endpoint.toString(), "playback_resolve").newCall(Request.Builder().url(endpoint)
            .post(session.packet.toRequestBody("application/octet-stream".toMediaType()))
            .build())
            // The handle may be null, so both throwIfCancelled and close are called null-safely.
            val cancellation = CancellationScope.INSTANCE.watch(call::cancel)
            try {
                try {
                    if (!active()) throw CancellationException()
                    call.execute().use { response ->
                        if (!active()) throw CancellationException()
                        runGuarded {
                            require(response.header("Content-Type") == "application/octet-stream")
                        }
                        val body = runGuarded {
                            (response.body ?: throw InvalidResponseException())
                                .byteStream().use { it.readAll(4096, 4132) }
                        }
                        if (!active()) throw CancellationException()
                        runGuarded {
                            val plaintext = session.decodeResponse(response.code, body)
                            require(response.code == 202 && plaintext.size <= 4096)
                            val decoded = JSONObject(String(plaintext, Charsets.UTF_8))
                            require(decoded.opt("accepted") == true &&
                                decoded.opt("state") == "queued")
                        }
                        true
                    }
                } catch (exception: Exception) {
                    cancellation?.throwIfCancelled()
                    if (!active()) throw CancellationException()
                    throw exception
                }
            } finally {
                cancellation?.close()
            }
        } as Boolean
    }

    // Reads until end of stream. Example: with maxSize 4132, reading 4096 bytes and then 37 more
    // gives 4133, which throws before the bytes are written.
    private fun InputStream.readAll(chunkSize: Int, maxSize: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(chunkSize)
        while (true) {
            val read = try { read(buffer) } catch (eof: EOFException) { throw InvalidResponseException() }
            if (read < 0) return output.toByteArray()
            if (output.size() + read > maxSize) throw InvalidResponseException()
            output.write(buffer, 0, read)
        }
    }

    // Holds the three validated failure fields, which go into both the signed binding and the
    // plaintext.
    private class ClientFailure(
        val episode: String,
        val generation: String,
        val reason: String,
    )

    companion object {
        /**
         * Used only to limit how deep runWithFallback walks a cause chain.
         */
        private const val MAX_ATTEMPTS = 8
        private const val PATH = "/playback/resolve"
        private val NodeRegex = Regex("[a-f0-9]{32}")
        private val EpochRegex = Regex("[a-f0-9]{64}")
        private val KeyIdRegex = Regex("[a-f0-9]{64}")
        private val EpisodeRegex = Regex("[A-Za-z0-9_-]{1,100}")
        private val GenerationRegex = Regex("[a-f0-9]{32}")
        /**
         * The shared client allows 4 seconds per whole call and has retries and redirects turned
         * off.
         */
        private val DEFAULT_HTTP_CLIENT = OkHttpClient.Builder()
            .callTimeout(4, TimeUnit.SECONDS)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        /**
         * A single daemon thread shared by all instances runs every cancellation watcher, so a
         * blocked active lambda delays the other watchers.
         */
        private val CANCEL_EXECUTOR = ScheduledThreadPoolExecutor(
            1,
            ThreadFactory { newDaemonThread(it) },
        ).also { it.removeOnCancelPolicy = true }

        @JvmStatic
        private fun newDaemonThread(runnable: Runnable): Thread =
            Thread(runnable, "playback-resolver-cancel").apply { isDaemon = true }

        /**
         * Cancels only while the request is still being watched and the caller has gone inactive.
         */
        private fun cancelIfInactive(
            watching: AtomicBoolean,
            active: () -> Boolean,
            call: Call,
        ) {
            if (watching.get() && !active()) call.cancel()
        }

        // Cancellation passes through; any other failure becomes an invalid response.
        private inline fun <T> runGuarded(operation: () -> T): T =
            try {
                operation()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                // The original exception, including IllegalArgumentException from require, is
                // dropped and not attached as a cause.
                throw InvalidResponseException()
            }

        /**
         * Decodes the grant again and applies the same version, node, epoch and key id checks as
         * buildClientRequest. It returns false when refresh_source is absent and fails when
         * refresh_source is not a boolean.
         */
        fun readRefreshSource(delegation: JSONObject): Boolean =
            runGuarded {
                val token = delegation.getString("grant")
                require(token.length in 1..32768)
                val grant = JSONObject(
                    String(Base64Codec.decodeUrlSafe(token), Charsets.UTF_8),
                )
                require(grant.get("version") == 2 &&
                    grant.get("node") == delegation.getString("node") &&
                    grant.get("epoch") == delegation.getString("epoch") &&
                    grant.get("transport_key_id") == delegation.getString("transport_key_id"))
                if (!grant.has("refresh_source")) return@runGuarded false
                val value = grant.get("refresh_source")
                require(value is Boolean)
                value
            }

        fun runWithFallback(
            active: () -> Boolean,
            direct: () -> Any,
            fallback: () -> Any,
        ): Any {
            // The lazy message lambda throws, so an inactive caller gets CancellationException and
            // not IllegalArgumentException.
            require(active()) { throw CancellationException() }
            try {
                return direct()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                RelayDiagnostics.recordFailure(exception)
                // If any of the first eight exceptions in the cause chain is an
                // InvalidResponseException, the error is rethrown and the fallback never runs.
                if (generateSequence<Throwable>(exception) { it.cause }.take(MAX_ATTEMPTS).any {
                        it is InvalidResponseException
                    }
                ) {
                    throw exception
                }
                require(active()) { throw CancellationException() }
                if (exception is UnavailableException) return fallback()
                // The exact-class test means subclasses of InterruptedIOException are not counted
                // as this timeout, and neither is a timeout on an interrupted thread.
                val timeout = exception::class.java == InterruptedIOException::class.java &&
                    exception.message == "timeout" &&
                    !Thread.currentThread().isInterrupted
                // A ServiceException is always rethrown, even when RetryHelper would treat it as
                // retryable.
                if (exception !is ServiceException &&
                    (RetryHelper.isRetryableError(exception) || timeout)
                ) {
                    return fallback()
                }
                throw exception
            }
        }

    }
}
