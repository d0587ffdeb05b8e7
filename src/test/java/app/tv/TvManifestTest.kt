/*
 * Parses update-manifest JSON with TvManifest.Companion.fromJson and checks the defaults for
 * service and channels, and the trimming, lower-casing and clamping of package fields. It also
 * covers the download-page fallback and how ABI aliases normalise, plus InstallUtils.selectAbi
 * picking an ABI from a device list.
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
class TvManifestTest {
    private val companion = TvManifest.Companion()
    private fun parse(json: String) = companion.fromJson(JSONObject(json))

    @Test
    fun serviceAndChannelsStayOnUnlessTurnedOff() {
        // With no fields, the service is on, all three channels are on and no update is forced.
        val empty = parse("{}")
        assertEquals(listOf(true, ChannelAvailability(true, true, true), false), listOf(empty.serviceEnabled, empty.channels, empty.forceUpdate))
        // Only the listed channels turn off: anime and international, while mainland stays on, so
        // isAnyAvailable is still true; the notice is trimmed.
        val closed = parse("""{"service_enabled":false,"closed_notice":" 维护中 ","channels":{"anime":false,"international":false}}""")
        assertEquals(listOf(false, "维护中", ChannelAvailability(false, true, false)), listOf(closed.serviceEnabled, closed.closedNotice, closed.channels))
        assertTrue(closed.channels.isAnyAvailable)
        assertFalse(parse("""{"channels":{"anime":false,"mainland":false,"international":false}}""").channels.isAnyAvailable)
    }

    @Test
    fun packageFieldsAreTrimmedLowercasedAndClamped() {
        // Negative numbers clamp to 0, both hashes are trimmed and lower-cased, and the version is
        // trimmed.
        val m = parse("""{"version_code":-3,"min_version_code":-1,"size_bytes":-9,"sha256":" ${"AB".repeat(32)} ","apk_cert_sha256":"CD","version":" 1.2 "}""")
        assertEquals(listOf(0L, 0L, 0L, "ab".repeat(32), "cd", "1.2"), listOf(m.versionCode, m.minVersionCode, m.sizeBytes, m.sha256, m.apkCertSha256, m.version))
        // A non-blank download_page_url wins; a blank one falls back to the trimmed
        // app_landing_url, and with neither the result is still an https URL.
        assertEquals("https://page.example", parse("""{"download_page_url":" https://page.example ","app_landing_url":"https://m.example"}""").resolveDownloadPage())
        assertEquals("https://m.example", parse("""{"download_page_url":" ","app_landing_url":" https://m.example "}""").resolveDownloadPage())
        assertTrue(parse("{}").resolveDownloadPage().startsWith("https://"))
    }

    @Test
    fun abiAliasesMapToAndroidAbiNamesAndTheDeviceAbiIsChosen() {
        // Aliases match in any case; "all" means universal, and empty or unknown names become
        // arm64-v8a.
        val expected = mapOf("AMD64" to "x86_64", "i386" to "x86", "armv7" to "armeabi-v7a", "ARMEABI" to "armeabi-v7a",
            "all" to "universal", "aarch64" to "arm64-v8a", "" to "arm64-v8a", "mips" to "arm64-v8a")
        assertEquals(expected, expected.mapValues { companion.normalizeAbi(it.key) })
        assertEquals("x86", parse("""{"abi":" I386 "}""").abi)

        // Device entries are trimmed and matched without case, arm64-v8a beats armeabi-v7a
        // whatever the order, and "armv7" counts as armeabi-v7a.
        assertEquals("arm64-v8a", InstallUtils.selectAbi(arrayOf("armeabi-v7a", " ARM64-V8A ")))
        assertEquals("armeabi-v7a", InstallUtils.selectAbi(arrayOf("x86", "armv7")))
        // Devices with only x86 ABIs, or no list at all, get the universal package.
        assertEquals("universal", InstallUtils.selectAbi(arrayOf("x86_64", "x86")))
        assertEquals("universal", InstallUtils.selectAbi(null))
    }
}
