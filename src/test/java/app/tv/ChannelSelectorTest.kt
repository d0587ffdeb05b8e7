/*
 * Parses a TvManifest from JSON and tests three things. ChannelSelector filters and falls back
 * between channels. The manifest trims its text fields and falls back from a blank download page
 * to the landing URL. normalizeAbi maps ABI aliases. Channels missing from the JSON count as
 * enabled, and results follow the order ANIME, MAINLAND, INTERNATIONAL.
 */
package app.tv

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChannelSelectorTest {
    @Test
    fun manifestSwitchesChannelsOffAndSelectionMovesToAnEnabledOne() {
        // Only anime is switched off. The notice has padding to trim, and the download page is
        // blank so the landing URL is used.
        val manifest = TvManifest.Companion().fromJson(JSONObject(
            """{"channels":{"anime":false},"service_enabled":false,"closed_notice":"  closed  ","download_page_url":" ","app_landing_url":"https://land.example/tv"}"""))
        val selector = ChannelSelector.INSTANCE
        assertEquals(listOf(ContentType.MAINLAND, ContentType.INTERNATIONAL), selector.enabledChannels(manifest.channels))
        // A disabled channel is replaced by the first enabled one, while an enabled choice is
        // kept.
        assertEquals(ContentType.MAINLAND, selector.coerceChannel(ContentType.ANIME, manifest.channels))
        assertEquals(ContentType.INTERNATIONAL, selector.coerceChannel(ContentType.INTERNATIONAL, manifest.channels))
        assertFalse(manifest.serviceEnabled)
        assertEquals("closed", manifest.closedNotice)
        assertEquals("https://land.example/tv", manifest.resolveDownloadPage())

        // With all three channels off, isAnyAvailable is false.
        val allOff = TvManifest.Companion().fromJson(JSONObject("""{"channels":{"anime":false,"mainland":false,"international":false}}"""))
        assertFalse(allOff.channels.isAnyAvailable)
        // An empty channels object leaves every channel enabled.
        assertEquals(listOf(ContentType.ANIME, ContentType.MAINLAND, ContentType.INTERNATIONAL),
            selector.enabledChannels(TvManifest.Companion().fromJson(JSONObject("""{"channels":{}}""")).channels))
    }

    @Test
    fun abiAliasesNormalise() {
        // Surrounding spaces are trimmed, as " armv7 " shows, and an empty value maps to
        // arm64-v8a.
        val abi = mapOf("AMD64" to "x86_64", "x64" to "x86_64", "i386" to "x86", " armv7 " to "armeabi-v7a",
            "armeabi" to "armeabi-v7a", "arm" to "armeabi-v7a", "all" to "universal", "x86" to "x86",
            "aarch64" to "arm64-v8a", "" to "arm64-v8a")
        // The raw value is the assertion message, so a failure names the alias that broke.
        abi.forEach { (raw, expected) -> assertEquals(raw, expected, TvManifest.Companion().normalizeAbi(raw)) }
    }
}
