/*
 * Checks how ErrorMapper turns throwables and backend status/code pairs into GateResult values.
 * toErrorResult walks the cause chain and picks a result by type priority, not by depth.
 * toErrorResultFromCode prefers a known backend code over the HTTP status. sanitizeMessage decides
 * whether server text may be shown or is replaced by the fallback.
 */
package app.tv

import app.anime.ServiceException
import app.anime.TransportException
import app.session.BackoffException
import app.session.BusinessException
import app.session.LoginRequired
import app.session.NoticeError
import app.session.RiskRestricted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale

class ErrorMapperTest {
    private val mapper = ErrorMapper.INSTANCE

    /**
     * Flattens each GateResult to a string prefixed by its variant, so one equality check covers
     * both the variant and its code. Other variants fall back to toString.
     */
    private fun code(g: GateResult): String = when (g) {
        is GateResult.ToastOrInline -> g.code
        is GateResult.DeviceBanned -> "banned:" + g.code
        is GateResult.PolicyLimit -> "limit:" + g.code
        is GateResult.RequireQrLogin -> "qr:" + g.code
        is GateResult.VipGate -> "vip:" + g.code + (if (g.is4K) ":4k" else "")
        else -> g.toString()
    }

    private fun map(t: Throwable?) = code(mapper.toErrorResult(t))
    /**
     * Fixes the download URL and fallback text. landing defaults to a non-blank URL.
     */
    private fun fromCode(status: Int, code: String, message: String = "", retryAfter: Long = 0, landing: String = "https://m.example") =
        mapper.toErrorResultFromCode(status, code, message, retryAfter, "https://dl.example/tv", landing, "fallback")

    @Test
    fun causeChainIsMatchedByTypePriorityNotDepth() {
        // A TransportException inside a NoticeError outranks the NoticeError itself.
        assertEquals("transport_security_failed", map(NoticeError("本地区暂不开放").apply { initCause(TransportException("r", "o", 1L)) }))
        // Found one level down, the NoticeError becomes RegionBlocked carrying its text.
        assertEquals(GateResult.RegionBlocked("本地区暂不开放"), mapper.toErrorResult(RuntimeException(NoticeError("本地区暂不开放"))))

        // A permanent backoff maps to DeviceBanned with code tv_device_banned. A timed backoff is
        // also DeviceBanned but gets a different message.
        val permanent = mapper.toErrorResult(BackoffException(null, 0L, true)) as GateResult.DeviceBanned
        assertEquals("tv_device_banned", permanent.code)
        assertNotEquals(permanent.message, (mapper.toErrorResult(BackoffException(5L, 0L, false)) as GateResult.DeviceBanned).message)
        assertEquals("banned:account_restricted", map(RiskRestricted(null, null, true)))

        // LoginRequired as the cause outranks the BusinessException that wraps it.
        assertEquals("qr:tv_login_required", map(BusinessException(500, 0, "x", "", 0, 0, 0, 0L, false).apply { initCause(LoginRequired()) }))
        // The business code is found inside an IOException and comes out lowercased in the result
        // code.
        assertEquals("limit:tv_play_rate_limited", map(IOException(BusinessException(429, 0, "TV_PLAY_RATE_LIMITED", "", 0, 0, 0, 0L, false))))
        assertEquals("service_unavailable", map(ServiceException(503, 0L, false)))
        // A socket timeout gets its own code, while other IOExceptions, even wrapped, map to
        // network_error.
        assertEquals("network_timeout", map(IOException(SocketTimeoutException())))
        assertEquals("network_error", map(IllegalStateException(IOException())))
        // An unmatched type gives unknown_error with the caller's fallback text.
        assertEquals(GateResult.ToastOrInline("unknown_error", "fb"), mapper.toErrorResult(IllegalArgumentException("x"), "fb"))
        // A cause loop A -> B -> A ends at the depth limit.
        val a = IllegalStateException("a"); a.initCause(IllegalArgumentException("b", a))
        assertEquals("unknown_error", map(a))
    }

    @Test
    fun backendCodesPickTheirGateBeforeTheStatus() {
        // Status 426 alone forces an update, using the download URL and the server message.
        assertEquals(GateResult.RequireForceUpdate("https://dl.example/tv", "请升级"), fromCode(426, "", "请升级"))
        // The code client_update_required forces an update even with status 200.
        assertEquals(GateResult.RequireForceUpdate::class, fromCode(200, "client_update_required")::class)

        // The code is trimmed and lowercased. retryAfter 30 is kept and appears in the message,
        // and channel switching is not offered.
        val rate = fromCode(429, " RATE_LIMITED ", retryAfter = 30) as GateResult.PolicyLimit
        assertEquals(listOf("rate_limited", 30L, false, true), listOf(rate.code, rate.retryAfterSeconds, rate.canSwitchChannel, rate.message.contains("30")))
        // playback_retry_cooldown gets a different title from rate_limited.
        assertNotEquals(rate.title, (fromCode(429, "playback_retry_cooldown") as GateResult.PolicyLimit).title)
        // A daily limit offers channel switching and keeps its retry time.
        val daily = fromCode(429, "pc_play_daily_limit", retryAfter = 600) as GateResult.PolicyLimit
        assertEquals(listOf(true, 600L), listOf(daily.canSwitchChannel, daily.retryAfterSeconds))
        // tv_device_account_limit sets the retry time to 0.
        assertEquals(0L, (fromCode(429, "tv_device_account_limit", retryAfter = 99) as GateResult.PolicyLimit).retryAfterSeconds)

        // tv_service_closed gives a KillSwitch with the server message and the landing URL.
        assertEquals(GateResult.KillSwitch("tv_service_closed", "维护中", "https://m.example"), fromCode(403, "tv_service_closed", "维护中"))
        // A blank landing URL is replaced by a non-blank default.
        assertNotEquals("", (fromCode(403, "pc_service_closed", landing = " ") as GateResult.KillSwitch).appLandingUrl.trim())
        // The 4K code sets is4K on the VipGate.
        assertEquals("vip:tv_4k_vip_required:4k", code(fromCode(403, "tv_4k_vip_required")))
        assertEquals("banned:pc_device_banned", code(fromCode(403, "pc_device_banned")))

        // The default locale is saved and restored, so the Turkish setting cannot leak into other
        // tests.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("tr-TR")) // dotless i must not break matching
            assertEquals("vip:tv_vip_required", code(fromCode(403, "TV_VIP_REQUIRED")))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun unknownCodesFallBackOnTheHttpStatus() {
        // 401 with an unknown code asks for QR login under the code unauthorized.
        assertEquals("qr:unauthorized", code(fromCode(401, "whatever", "请重新登录")))
        // 403 with an unknown code keeps that code and message as a toast.
        assertEquals(GateResult.ToastOrInline("no_access", "无权访问"), fromCode(403, "no_access", "无权访问"))
        // 429 without a code becomes rate_limited with the given retry time.
        assertEquals(12L, (fromCode(429, "", retryAfter = 12) as GateResult.PolicyLimit).also { assertEquals("rate_limited", it.code) }.retryAfterSeconds)
        // A blank code with 503 falls back to service_unavailable.
        assertEquals("service_unavailable", code(fromCode(503, " ")))
    }

    @Test
    fun serverTextIsShownOnlyWhenItIsClean() {
        // Blank text, and text that mentions timeouts, HTTP statuses or a library name, falls
        // back. Clean text is trimmed. 80 Latin characters pass but 81 fall back, while 300 CJK
        // characters are cut to 180.
        val cases = mapOf(null to "fb", "   " to "fb", "Read timeout" to "fb", "upstream HTTP 502" to "fb", "出错：okhttp3" to "fb",
            " Please retry " to "Please retry", "a".repeat(80) to "a".repeat(80), "a".repeat(81) to "fb", "公".repeat(300) to "公".repeat(180))
        assertEquals(cases, cases.mapValues { mapper.sanitizeMessage(it.key, "fb") })
    }
}
