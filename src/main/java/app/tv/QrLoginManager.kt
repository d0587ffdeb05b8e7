/*
 * Drives a TV QR-code login: createQr fetches a ticket and normalises its expiry, then callers
 * poll with the ticket's qrId. Each poll response passes through parse, which pulls token, user id
 * and profile fields from nested session or member objects or from top-level keys. It then passes
 * through validate. Only a confirmed poll that passes validation saves a session and fires
 * onSessionInstalled. Network calls run on the IO dispatcher.
 */
package app.tv

import android.net.Uri
import android.os.Build
import app.session.ClientRuntimeConfig
import app.session.SessionClient
import app.session.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

class QrLoginManager(
    private val secure: SessionClient,
    private val sessionProvider: () -> SessionManager,
    private val onSessionInstalled: () -> Unit
) {
    companion object {
        val defaultTimeout = SessionClient.MAX_ATTEMPTS

        // Expiry times that are missing, past or about to pass are replaced by a fresh 180 second window.
        fun adjustExpiry(rawExpiresAt: Long, nowSeconds: Long): Long = when {
            // With the ten-second margin, a raw value of 1005 at now 1000 becomes 1180, and so
            // does a missing expiry of 0.
            rawExpiresAt <= nowSeconds + 10L -> nowSeconds + 180L
            else -> rawExpiresAt
        }

        fun parse(response: JSONObject): QrPollResult {
            val status = response.optString("status", "pending")
            val session = response.optJSONObject("session")
            val member = response.optJSONObject("member")
            val entitlements = response.optJSONObject("entitlements")
            // Top-level keys win, and member keys are read only when the top-level value is blank.
            val nickname = response.optString("nickname").ifBlank { member?.optString("nickname").orEmpty() }
            val avatar = response.optString("avatar").ifBlank { member?.optString("avatar_url").orEmpty() }
            // Token and user id prefer the nested session object, then top-level keys; user id
            // finally falls back to member id.
            val token = session?.optString("token").orEmpty().ifBlank { response.optString("token") }.trim()
            val userId = session?.optString("user_id").orEmpty().ifBlank { response.optString("user_id") }.ifBlank {
                member?.optString("id").orEmpty()
            }.trim()
            // A confirmed login without a usable token falls back to the raw response.
            val rawSessionResponse = if (status.equals("confirmed", ignoreCase = true) && token.isNotBlank()) {
                // When member is absent, a minimal one holding the user id and nickname is built;
                // the toString copies leave the response's own objects unmodified.
                JSONObject().apply {
                    put("token", token)
                    put("user_id", userId)
                    put(
                        "member",
                        member?.let { JSONObject(it.toString()) } ?: JSONObject()
                            .put("id", userId)
                            .put("nickname", nickname)
                    )
                    // Entitlements are stored both inside member and at the top level.
                    entitlements?.let { value ->
                        put("member", getJSONObject("member").put("entitlements", JSONObject(value.toString())))
                    }
                    entitlements?.let { value -> put("entitlements", JSONObject(value.toString())) }
                }
            } else {
                null
            } ?: if (status.equals("confirmed", ignoreCase = true)) response else null
            return QrPollResult(
                status,
                response.optLong("expires_at", 0L),
                nickname,
                avatar,
                token,
                userId,
                entitlements,
                rawSessionResponse
            )
        }

        fun validate(parsed: QrPollResult) {
            if (parsed.status.equals("confirmed", ignoreCase = true) && (parsed.token.isBlank() || parsed.rawSessionResponse == null)) {
                throw IllegalStateException("登录凭证缺失，请刷新二维码重试")
            }
        }
    }

    suspend fun createQr(): QrTicket = withContext(Dispatchers.IO) {
        val runtime = ClientRuntimeConfig.reader.getConfig()
        val active = coroutineContext
        val response = secure.sendRequest(
            "POST",
            "/api/v1/auth/qr/create",
            JSONObject()
                .put("device_name", runtime.deviceName.ifBlank { "Android TV" })
                .put("os_version", "Android TV ${Build.VERSION.RELEASE.orEmpty()}".trim()),
            null,
            { active.isActive }
        )
        val now = System.currentTimeMillis() / 1000L
        val raw = response.optLong("expires_at", 0L)
        val adjusted = adjustExpiry(raw, now)
        // Raw 1005 adjusted to 1180 gives an offset of 175; a missing raw expiry gives 0.
        val offset = if (raw > 0L) adjusted - raw else 0L
        // getString throws if qr_id or qr_content is missing, so a partial response never yields a
        // ticket.
        QrTicket(
            response.getString("qr_id"),
            response.getString("qr_content"),
            adjusted,
            raw,
            offset
        )
    }

    suspend fun pollQr(qrId: String): QrPollResult = withContext(Dispatchers.IO) {
        val active = coroutineContext
        val response = secure.sendRequest("GET", "/api/v1/auth/qr/poll?qr_id=${Uri.encode(qrId)}", null, null) { active.isActive }
        val parsed = parse(response)
        // Validation runs before saving, so a confirmed poll without a token throws and no session
        // is installed.
        validate(parsed)
        if (parsed.status.equals("confirmed", ignoreCase = true) && parsed.rawSessionResponse != null) {
            // The callback runs only after the save returns.
            sessionProvider().saveLoginResponse(parsed.rawSessionResponse, false)
            onSessionInstalled()
        }
        parsed
    }
}
