/*
 * Evaluates a base manifest of version 12 with a space-padded https URL, a 64-hex digest and size
 * 1000 against an installed version code. The tests read whether an update exists, whether it is
 * mandatory and whether it can download by itself. Extra pairs are put into the JSON before
 * parsing, so they replace base keys.
 */
package app.tv

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateEvaluatorTest {
    private fun manifest(vararg extra: Pair<String, Any>) = TvManifest.Companion().fromJson(JSONObject(
        """{"version_code":12,"download_url":" https://dl.example/tv.apk ","sha256":"${"AB".repeat(32)}","size_bytes":1000}""")
        .apply { extra.forEach { (k, v) -> put(k, v) } })

    /**
     * The third argument is false here; the last case in the first test shows what true changes.
     */
    private fun evaluate(current: Long, vararg extra: Pair<String, Any>) =
        UpdateEvaluator.INSTANCE.evaluate(manifest(*extra), current, false)

    @Test
    fun noneOptionalAndForcedUpdates() {
        // Same version means no update; version 11 gets an optional one, named "v12" from the code
        // because no version string is given.
        val none = evaluate(12)
        assertFalse(none.isUpdateAvailable)
        assertFalse(none.isMandatory)

        val optional = evaluate(11)
        assertTrue(optional.isUpdateAvailable)
        assertFalse(optional.isMandatory)
        assertTrue(optional.canAutoDownload)
        assertEquals("v12", optional.targetVersionName)

        // A minimum above the installed code, or force_update, makes it mandatory; force_update is
        // ignored once up to date.
        assertTrue(evaluate(11, "min_version_code" to 12).isMandatory)
        assertTrue(evaluate(11, "force_update" to true).isMandatory)
        assertFalse(evaluate(12, "force_update" to true).isMandatory)
        // With the third argument true, an update is reported even at the same version.
        assertTrue(UpdateEvaluator.INSTANCE.evaluate(manifest(), 12, true).isUpdateAvailable)
    }

    @Test
    fun autoDownloadNeedsHttpsUrlDigestAndSize() {
        // Auto-download needs https, no user info in the URL, a 64-hex digest and a size from 1 up
        // to 536870912; one byte more is refused.
        assertFalse(evaluate(11, "download_url" to "http://dl.example/tv.apk").canAutoDownload)
        assertFalse(evaluate(11, "download_url" to "https://user@dl.example/tv.apk").canAutoDownload)
        assertFalse(evaluate(11, "sha256" to "abc").canAutoDownload)
        assertFalse(evaluate(11, "size_bytes" to 0).canAutoDownload)
        assertFalse(evaluate(11, "size_bytes" to 536870913).canAutoDownload)
        // A cert hash is optional, but when given it must be 64 hex characters.
        assertFalse(evaluate(11, "apk_cert_sha256" to "zz").canAutoDownload)
        assertTrue(evaluate(11, "apk_cert_sha256" to "${"CD".repeat(32)}").canAutoDownload)
    }
}
