package app.tv

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QrLoginManagerTest {
    private fun parse(json: String) = QrLoginManager.parse(JSONObject(json))

    @Test
    fun pollResponsesReadTopLevelThenNestedFields() {
        val scanned = parse("""{"status":"scanned","expires_at":1200,"member":{"id":"m9","nickname":"小明","avatar_url":"a.png"}}""")
        assertEquals(listOf("scanned", "小明", "a.png", "m9"), listOf(scanned.status, scanned.nickname, scanned.avatar, scanned.userId))
        assertEquals(1200L, scanned.expiresAtEpochSec)
        assertNull(scanned.rawSessionResponse)
        assertEquals("pending", parse("{}").status)
        assertEquals("小红", parse("""{"nickname":"小红","member":{"nickname":"小明"}}""").nickname)

        val confirmed = parse("""{"status":"confirmed","session":{"token":" t1 ","user_id":"u1"},"token":"t0","nickname":"小明","entitlements":{"tier":"free"}}""")
        assertEquals("t1", confirmed.token)
        assertEquals("u1", confirmed.userId)
        QrLoginManager.validate(confirmed)
        val session = confirmed.rawSessionResponse!!
        assertEquals("t1", session.getString("token"))
        val member = session.getJSONObject("member")
        assertEquals(listOf("u1", "小明"), listOf(member.getString("id"), member.getString("nickname")))
        assertEquals("free", member.getJSONObject("entitlements").getString("tier"))
        assertEquals("free", session.getJSONObject("entitlements").getString("tier"))
    }

    @Test
    fun confirmedPollWithoutTokenFailsAsMissingCredentials() {
        val parsed = parse("""{"status":"CONFIRMED","member":{"id":"u1"}}""")
        val error = assertThrows(IllegalStateException::class.java) { QrLoginManager.validate(parsed) }
        assertEquals("qr_token_missing", (QrLoginStateMapper.instance.fromThrowable(error) as QrLoginState.Failed).code)
    }

    @Test
    fun createdTicketsGetAFreshWindowWhenTheServerExpiryIsTooClose() {
        assertEquals(1180L, QrLoginManager.adjustExpiry(1005, 1000))
        assertEquals(1180L, QrLoginManager.adjustExpiry(0, 1000))
        assertEquals(1011L, QrLoginManager.adjustExpiry(1011, 1000))
    }
}
