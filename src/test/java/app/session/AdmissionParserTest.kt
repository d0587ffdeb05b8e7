/*
 * Tests AdmissionParser, which turns a 403 body into a device backoff, a login demand or a risk
 * restriction, and yields null for any body it doesn't accept. Device notices must be strictly
 * typed and a bounded size, and a timed restriction must end after server_time. Risk notices need
 * error and login_required to agree. parseDeviceAdmission also checks that the notice is bound to
 * this request by a SHA-256 over two request values, and it throws rather than returning null when
 * a bound notice is bad.
 */
package app.session

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.MessageDigest

class AdmissionParserTest {
    /**
     * A device notice at server time 1000; extra is spliced in before the closing brace.
     */
    private fun device(extra: String) =
        """{"schema":1,"source":"device_admission","error":"device_restricted","login_required":false,"recovery":"wait_or_contact_support","server_time":1000$extra}"""
    private fun risk(body: String) = """{"schema":1,"source":"risk_admission",$body}"""
    private val restricted = """"error":"risk_account_restricted","login_required":false,"recovery":"wait_or_contact_support""""

    @Test
    fun deviceNoticesBecomeATimedOrPermanentBackoff() {
        // A restriction ending 60 s after server time gives a timed, non-permanent backoff.
        val timed = AdmissionParser.parseAdmission(403, device(""","restriction_until":1060""")) as BackoffException
        assertEquals(listOf<Any?>(1060L, 1000L, false), listOf(timed.retryAt, timed.serverTime, timed.isPermanent))
        // manual_blocked gives a permanent backoff with no retry time.
        val manual = AdmissionParser.parseAdmission(403, device(""","manual_blocked":true""")) as BackoffException
        assertEquals(listOf<Any?>(null, true), listOf(manual.retryAt, manual.isPermanent))

        // Each body gives null: an end equal to server time, one 172_801 s ahead, no end and no
        // block, both at once, a string flag, a fractional end, a string schema or login_required,
        // no server_time, a 4096-character pad, and broken JSON.
        for (body in listOf(device(""","restriction_until":1000"""), device(""","restriction_until":${1000 + 172_801}"""),
                device(""), device(""","manual_blocked":true,"restriction_until":1060"""),
                device(""","manual_blocked":"true""""), device(""","restriction_until":1060.0"""),
                device(""","restriction_until":1060""").replace("\"schema\":1", "\"schema\":\"1\""),
                device(""","restriction_until":1060""").replace("\"login_required\":false", "\"login_required\":\"false\""),
                device(""","restriction_until":1060""").replace(",\"server_time\":1000", ""),
                device(""","restriction_until":1060,"pad":"${"x".repeat(4096)}""""), "{not json")) {
            // The body is the failure message, so a failing case names itself.
            assertNull(body, AdmissionParser.parseAdmission(403, body))
        }
        // Only status 403 is parsed; the same body under 429 gives null.
        assertNull(AdmissionParser.parseAdmission(429, device(""","restriction_until":1060""")))
    }

    @Test
    fun riskNoticesAskForLoginOrCarryTheRestrictionEnd() {
        assertTrue(AdmissionParser.parseAdmission(403,
            risk(""""error":"risk_login_required","login_required":true,"recovery":"member_login"""")) is LoginRequired)
        // A timed risk restriction carries both its end and the server time.
        val timed = AdmissionParser.parseAdmission(403, risk("""$restricted,"restriction_until":2000,"server_time":1000""")) as RiskRestricted
        assertEquals(listOf<Any?>(2000L, 1000L, false), listOf(timed.restrictionUntil, timed.serverTime, timed.manualBlocked))
        // With manual_blocked set, the given end is dropped, and since no server_time is sent,
        // serverTime is null.
        val manual = AdmissionParser.parseAdmission(403, risk("""$restricted,"manual_blocked":true,"restriction_until":2000""")) as RiskRestricted
        assertEquals(listOf<Any?>(null, null, true), listOf(manual.restrictionUntil, manual.serverTime, manual.manualBlocked))
        // A login-required error with login_required false is refused, as is an unknown source.
        assertNull(AdmissionParser.parseAdmission(403, risk(""""error":"risk_login_required","login_required":false,"recovery":"member_login"""")))
        assertNull(AdmissionParser.parseAdmission(403, """{"schema":1,"source":"other",$restricted}"""))
    }

    @Test
    fun aDeviceNoticeCountsOnlyWhenBoundToThisRequest() {
        // The binding is the lowercase hex SHA-256 of the two request values joined by a newline.
        val binding = MessageDigest.getInstance("SHA-256").digest("ch\nwr".toByteArray()).joinToString("") { "%02x".format(it) }
        val good = JSONObject(device(""","restriction_until":1060,"request_binding":"$binding""""))
        assertEquals(1060L, AdmissionParser.parseDeviceAdmission(good, "ch", "wr")!!.retryAt)
        // A risk notice isn't a device notice, so the result is null rather than an exception.
        assertNull(AdmissionParser.parseDeviceAdmission(JSONObject(risk(restricted)), "ch", "wr"))
        // A mismatched second value, or an empty first one, throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { AdmissionParser.parseDeviceAdmission(good, "ch", "other") }
        assertThrows(IllegalStateException::class.java) { AdmissionParser.parseDeviceAdmission(good, "", "wr") }
        val expired = JSONObject(device(""","restriction_until":900,"request_binding":"$binding""""))
        // A correctly bound notice whose end of 900 lies before server time 1000 throws, where
        // parseAdmission gives null for a bad end.
        assertThrows(IllegalStateException::class.java) { AdmissionParser.parseDeviceAdmission(expired, "ch", "wr") }
    }
}
