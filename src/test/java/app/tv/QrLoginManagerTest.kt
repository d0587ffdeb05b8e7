/*
 * Feeds JSON poll responses to QrLoginManager.parse and checks where each field is looked up: top
 * level first, then the nested member object. It also checks how validate turns a confirmed poll
 * into a session object or rejects it, and how adjustExpiry repairs an expiry too close to now.
 */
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
        // No top-level nickname, avatar or id here, so all three come from "member"; with no
        // confirmation there is no session response.
        val scanned = parse("""{"status":"scanned","expires_at":1200,"member":{"id":"m9","nickname":"小明","avatar_url":"a.png"}}""")
        assertEquals(listOf("scanned", 1200L, "小明", "a.png", "m9", null), listOf(scanned.status, scanned.expiresAtEpochSec, scanned.nickname, scanned.avatar, scanned.userId, scanned.rawSessionResponse))
        // A missing status defaults to "pending", and a top-level nickname wins over the nested
        // one.
        assertEquals(listOf("pending", "小红"), parse("""{"nickname":"小红","member":{"nickname":"小明"}}""").let { listOf(it.status, it.nickname) })

        // The token comes from "session", trimmed to "t1", ahead of the top-level "t0"; validate
        // runs and must not throw before the session is read.
        val confirmed = parse("""{"status":"confirmed","session":{"token":" t1 ","user_id":"u1"},"token":"t0","nickname":"小明","entitlements":{"tier":"free"}}""")
        QrLoginManager.validate(confirmed)
        val session = confirmed.rawSessionResponse!!
        // The built session carries a member with the session's user_id as id, the top-level
        // nickname, and the entitlements both inside member and at session level.
        val member = session.getJSONObject("member")
        assertEquals(listOf("t1", "u1", "小明", "free", "free"), listOf(session.getString("token"), member.getString("id"), member.getString("nickname"),
            member.getJSONObject("entitlements").getString("tier"), session.getJSONObject("entitlements").getString("tier")))
        // A pending poll stays without a session even when a token is present.
        assertNull(parse("""{"status":"pending","token":"t0"}""").rawSessionResponse)
    }

    @Test
    fun confirmedPollWithoutTokenFailsAsMissingCredentials() {
        // Status matching ignores case, so "CONFIRMED" is confirmed; without a token validate
        // throws, and the mapper reports qr_token_missing.
        val error = assertThrows(IllegalStateException::class.java) { QrLoginManager.validate(parse("""{"status":"CONFIRMED","member":{"id":"u1"}}""")) }
        assertEquals("qr_token_missing", (QrLoginStateMapper.instance.fromThrowable(error) as QrLoginState.Failed).code)
        // With now at 1000, an expiry only 5 seconds ahead and a zero both become 1180 (now plus
        // 180), while 1011 is kept.
        assertEquals(listOf(1180L, 1180L, 1011L), listOf(1005L, 0L, 1011L).map { QrLoginManager.adjustExpiry(it, 1000) })
    }
}
