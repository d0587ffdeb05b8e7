package app.tv

import app.anime.ServiceException
import app.anime.TransportException
import app.session.BackoffException
import app.session.BusinessException
import app.session.LoginRequired
import app.session.NoticeError
import app.session.RiskRestricted
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale

class ErrorMapperTest {
    private val mapper = ErrorMapper.INSTANCE

    private fun code(g: GateResult): String = when (g) {
        is GateResult.ToastOrInline -> g.code
        is GateResult.DeviceBanned -> g.code
        is GateResult.PolicyLimit -> "limit:" + g.code
        is GateResult.KillSwitch -> "closed:" + g.code
        is GateResult.RequireQrLogin -> "qr:" + g.code
        is GateResult.VipGate -> "vip:" + g.code + (if (g.is4K) ":4k" else "")
        is GateResult.RegionBlocked -> "region"
        is GateResult.RequireForceUpdate -> "update"
        else -> g.toString()
    }

    private fun business(status: Int, code: String, message: String = "", retryAfter: Long = 0) =
        BusinessException(status, retryAfter, code, message, 0, 0, 0, 0L, false)

    private fun fromCode(status: Int, code: String, message: String = "", retryAfter: Long = 0, landing: String = "https://m.example") =
        mapper.toErrorResultFromCode(status, code, message, retryAfter, "https://dl.example/tv", landing, "fallback")

    @Test
    fun causeChainIsMatchedByTypePriorityNotDepth() {
        // A transport failure deep in the chain beats the notice wrapped around it.
        assertEquals("transport_security_failed",
            code(mapper.toErrorResult(NoticeError("本地区暂不开放").apply { initCause(TransportException("r", "o", 1L)) })))
        assertEquals(GateResult.RegionBlocked("本地区暂不开放"), mapper.toErrorResult(RuntimeException(NoticeError("本地区暂不开放"))))
        val rawNotice = mapper.toErrorResult(NoticeError("java.sql.SQLException at line 3")) as GateResult.RegionBlocked
        assertFalse(rawNotice.notice.contains("SQL"))

        val permanent = mapper.toErrorResult(BackoffException(null, 0L, true)) as GateResult.DeviceBanned
        val temporary = mapper.toErrorResult(BackoffException(5L, 0L, false)) as GateResult.DeviceBanned
        assertEquals("tv_device_banned", permanent.code)
        assertNotEquals(permanent.message, temporary.message)
        assertEquals("tv_device_banned", code(mapper.toErrorResult(RiskRestricted(null, null, true).apply { initCause(BackoffException(null, 0L, false)) })))
        assertEquals("account_restricted", code(mapper.toErrorResult(RiskRestricted(null, null, true))))

        assertEquals("qr:tv_login_required", code(mapper.toErrorResult(business(500, "x").apply { initCause(LoginRequired()) })))
        assertEquals("limit:tv_play_rate_limited", code(mapper.toErrorResult(IOException(business(429, "TV_PLAY_RATE_LIMITED")))))
        assertEquals("service_unavailable", code(mapper.toErrorResult(ServiceException(503, 0L, false))))
        assertEquals("network_timeout", code(mapper.toErrorResult(IOException(SocketTimeoutException()))))
        assertEquals("network_error", code(mapper.toErrorResult(IllegalStateException(IOException()))))
        assertEquals(GateResult.ToastOrInline("unknown_error", "fb"), mapper.toErrorResult(IllegalArgumentException("x"), "fb"))
        assertEquals(GateResult.ToastOrInline("", "fb"), mapper.toErrorResult(null, "fb"))

        // A cause loop A -> B -> A ends at the depth limit.
        val a = IllegalStateException("a"); val b = IllegalArgumentException("b", a); a.initCause(b)
        assertEquals("unknown_error", code(mapper.toErrorResult(a)))
    }

    @Test
    fun backendCodesPickTheirGateBeforeTheStatus() {
        assertEquals(GateResult.RequireForceUpdate("https://dl.example/tv", "请升级"), fromCode(426, "", "请升级"))
        assertEquals("update", code(fromCode(200, "client_update_required")))

        val rate = fromCode(429, " RATE_LIMITED ", retryAfter = 30) as GateResult.PolicyLimit
        assertEquals("rate_limited", rate.code)
        assertEquals(30L, rate.retryAfterSeconds)
        assertFalse(rate.canSwitchChannel)
        assertTrue(rate.message.contains("30"))
        assertNotEquals(rate.title, (fromCode(429, "playback_retry_cooldown") as GateResult.PolicyLimit).title)
        assertFalse((fromCode(429, "rate_limited") as GateResult.PolicyLimit).message.contains("0"))

        val daily = fromCode(429, "pc_play_daily_limit", retryAfter = 600) as GateResult.PolicyLimit
        assertTrue(daily.canSwitchChannel)
        assertEquals(600L, daily.retryAfterSeconds)
        assertEquals(0L, (fromCode(429, "tv_device_account_limit", retryAfter = 99) as GateResult.PolicyLimit).retryAfterSeconds)
        assertEquals("limit:tv_ip_account_limit", code(fromCode(200, "tv_ip_account_limit")))

        assertEquals(GateResult.KillSwitch("tv_service_closed", "维护中", "https://m.example"), fromCode(403, "tv_service_closed", "维护中"))
        assertEquals(GateResult.KillSwitch("pc_service_closed", "维护中", "https://landing.example"), fromCode(403, "pc_service_closed", "维护中", landing = " "))

        assertEquals("vip:tv_4k_vip_required:4k", code(fromCode(403, "tv_4k_vip_required")))
        assertEquals("vip:pc_vip_required", code(fromCode(403, "pc_vip_required")))
        assertEquals("qr:tv_guest_rate_limited", code(fromCode(429, "tv_guest_rate_limited")))
        assertEquals("qr:tv_qr_login_only", code(fromCode(403, "tv_qr_login_only")))
        assertEquals("pc_device_banned", (fromCode(403, "pc_device_banned") as GateResult.DeviceBanned).code)
        assertEquals("tv_readonly_interaction", code(fromCode(403, "tv_readonly_interaction")))

        // Matching does not follow the device language (Turkish dotless i).
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("tr-TR"))
            assertEquals("vip:tv_vip_required", code(fromCode(403, "TV_VIP_REQUIRED")))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun unknownCodesFallBackOnTheHttpStatus() {
        assertEquals("qr:unauthorized", code(fromCode(401, "whatever", "请重新登录")))
        assertEquals(GateResult.ToastOrInline("no_access", "无权访问"), fromCode(403, "no_access", "无权访问"))
        val limited = fromCode(429, "", retryAfter = 12) as GateResult.PolicyLimit
        assertEquals("rate_limited", limited.code)
        assertEquals(12L, limited.retryAfterSeconds)
        assertEquals("service_unavailable", code(fromCode(503, " ")))
        assertEquals(GateResult.ToastOrInline("boom", "服务器开小差了"), fromCode(500, "BOOM", "服务器开小差了"))
        assertEquals(GateResult.ToastOrInline("", "fallback"), fromCode(500, "", "Internal Server Error: NullPointerException"))
    }

    @Test
    fun serverTextIsShownOnlyWhenItIsClean() {
        assertEquals("fb", mapper.sanitizeMessage(null, "fb"))
        assertEquals("fb", mapper.sanitizeMessage("   ", "fb"))
        assertEquals("fb", mapper.sanitizeMessage("Read timed out (socket)", "fb"))
        assertEquals("fb", mapper.sanitizeMessage("upstream HTTP 502", "fb"))
        assertEquals("fb", mapper.sanitizeMessage("连接出错：okhttp3 failed", "fb"))
        assertEquals("Please try again", mapper.sanitizeMessage("  Please try again ", "fb"))
        assertEquals("a".repeat(80), mapper.sanitizeMessage("a".repeat(80), "fb"))
        assertEquals("fb", mapper.sanitizeMessage("a".repeat(81), "fb"))
        assertEquals("公".repeat(180), mapper.sanitizeMessage("公".repeat(300), "fb"))
    }
}
