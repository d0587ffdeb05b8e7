/*
 * Tests BackupUrls.buildFallbackConfig, which returns a copy of a play response with backup_url
 * swapped in as url, returns null when there is no usable distinct backup, and throws
 * InvalidResponseException when the backup entry breaks a rule.
 */
package app.anime

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupUrlsTest {
    /**
     * A minimal mp4 play response with an empty variant list; extra is spliced in raw and must
     * start with a comma.
     */
    private fun play(extra: String) = JSONObject("""{"url":"https://a.standin.test/v.mp4","media_type":"mp4","variants":[]$extra}""")

    @Test
    fun backupLineReplacesTheUrlInACopy() {
        // A cenc key of 32 hex characters in mixed case is accepted here.
        val source = play(""","backup_url":"https://b.standin.test/v.mp4","encryption":"cenc","key_hex":"${"aB".repeat(16)}"""")
        val fallback = BackupUrls.buildFallbackConfig(source)!!
        assertEquals("https://b.standin.test/v.mp4", fallback.getString("url"))
        // The copy drops backup_url and variants, so it cannot fall back a second time.
        assertFalse(fallback.has("backup_url") || fallback.has("variants"))
        // The source object is left untouched and still holds backup_url and the original url.
        assertTrue(source.has("backup_url"))
        assertEquals("https://a.standin.test/v.mp4", source.getString("url"))
    }

    @Test
    fun noFallbackWithoutADistinctOnlineBackupAndBadOnesAreRefused() {
        // Null when there is no backup, when the response is offline, or when the backup equals
        // the main url.
        assertNull(BackupUrls.buildFallbackConfig(play("")))
        assertNull(BackupUrls.buildFallbackConfig(play(""","backup_url":"https://b.standin.test/v.mp4","offline":true""")))
        assertNull(BackupUrls.buildFallbackConfig(play(""","backup_url":"https://a.standin.test/v.mp4"""")))
        // Refused: a plain-http backup, a cenc key of only 30 characters, and an unknown
        // media_transport.
        for (bad in listOf(""","backup_url":"http://b.standin.test/v.mp4"""",
                ""","backup_url":"https://b.standin.test/v.mp4","encryption":"cenc","key_hex":"${"a".repeat(30)}"""",
                ""","backup_url":"https://b.standin.test/v.mp4","media_transport":"other"""")) {
            assertThrows(InvalidResponseException::class.java) { BackupUrls.buildFallbackConfig(play(bad)) }
        }
    }
}
