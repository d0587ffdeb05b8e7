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
        val empty = parse("{}")
        assertTrue(empty.serviceEnabled)
        assertEquals(ChannelAvailability(true, true, true), empty.channels)
        assertFalse(empty.isForceUpdate)

        val closed = parse("""{"service_enabled":false,"closed_notice":" 维护中 ","channels":{"anime":false,"international":false}}""")
        assertFalse(closed.serviceEnabled)
        assertEquals("维护中", closed.closedNotice)
        assertEquals(ChannelAvailability(false, true, false), closed.channels)
        assertTrue(closed.channels.isAnyAvailable)
        assertFalse(parse("""{"channels":{"anime":false,"mainland":false,"international":false}}""").channels.isAnyAvailable)
    }

    @Test
    fun packageFieldsAreTrimmedLowercasedAndClamped() {
        val m = parse("""{"version_code":-3,"min_version_code":-1,"size_bytes":-9,"sha256":" ${"AB".repeat(32)} ",
            "apk_cert_sha256":"CD","download_url":" https://dl.example/tv.apk ","version":" 1.2 ","package_name":" com.eldetor.tv "}""")
        assertEquals(listOf(0L, 0L, 0L), listOf(m.versionCode, m.minVersionCode, m.sizeBytes))
        assertEquals("ab".repeat(32), m.sha256)
        assertEquals("cd", m.apkCertSha256)
        assertEquals(listOf("https://dl.example/tv.apk", "1.2", "com.eldetor.tv"), listOf(m.downloadUrl, m.version, m.packageName))
    }

    @Test
    fun downloadPageFallsBackToTheLandingPage() {
        assertEquals("https://page.example", parse("""{"download_page_url":" https://page.example ","app_landing_url":"https://m.example"}""").resolveDownloadPage())
        assertEquals("https://m.example", parse("""{"download_page_url":" ","app_landing_url":" https://m.example "}""").resolveDownloadPage())
        assertTrue(parse("{}").resolveDownloadPage().startsWith("https://"))
    }

    @Test
    fun abiAliasesMapToAndroidAbiNames() {
        val expected = mapOf("AMD64" to "x86_64", "x64" to "x86_64", " x86_64 " to "x86_64", "i386" to "x86", "x86" to "x86",
            "armv7" to "armeabi-v7a", "ARMEABI" to "armeabi-v7a", "arm" to "armeabi-v7a", "armeabi-v7a" to "armeabi-v7a",
            "all" to "universal", "Universal" to "universal", "arm64" to "arm64-v8a", "aarch64" to "arm64-v8a", "" to "arm64-v8a", "mips" to "arm64-v8a")
        assertEquals(expected, expected.mapValues { companion.normalizeAbi(it.key) })
        assertEquals("arm64-v8a", companion.normalizeAbi(null))
        assertEquals("x86", parse("""{"abi":"i386"}""").abi)
    }
}
