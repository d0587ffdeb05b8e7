/*
 * Tests HardwareCodecSupport through its INSTANCE. selectVariantWithFallback swaps a 4K track the
 * decoders can't play for a free, decodable, non-4K variant and otherwise returns the track
 * unchanged. The other checks cover how a track is recognised as 4K, when a reason for dimming 4K
 * is given, how decoder names and platform flags mark software decoders, and which MIME types a
 * codec field maps to. The track fixtures are plain JSONObjects with a variants array.
 */
package app.playback.decoder

import android.app.Application
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HardwareCodecSupportTest {
    private val hw = HardwareCodecSupport.INSTANCE

    /**
     * A variant carries quality, title, url, vcodec and vip_required, which are the fields the
     * fallback reads.
     */
    private fun variant(quality: Int, title: String, url: String, vcodec: String = "", vip: Boolean = false) =
        JSONObject().put("quality", quality).put("title", title).put("url", url).put("vcodec", vcodec).put("vip_required", vip)

    /**
     * The top level is always a 4K entry with url u4k, so the fallback has to look inside
     * variants.
     */
    private fun track(vararg variants: JSONObject) =
        JSONObject().put("quality", 2160).put("title", "4K").put("url", "u4k").put("variants", JSONArray(variants.toList()))

    @Test
    fun undecodable4kFallsBackToADecodableFreeNon4kVariant() {
        val data = track(variant(2160, "4K", "u4k"), variant(1080, "1080P", "vip", vip = true),
            variant(1080, "1080P", "a", "hevc"), variant(1080, "1080P", "b", "avc"), variant(720, "720P", "c"))
        // The unsupported check answers true for any input, so 4K is never playable here.
        val unsupported: (Any?) -> Boolean = { true }

        // Skips the 4K and the VIP 1080p, and of the two free 1080p variants takes the one the
        // decodable check accepts: avc, url b.
        val picked = hw.selectVariantWithFallback(data, unsupported) { (it as JSONObject).optString("vcodec") == "avc" }
        assertEquals("b", picked.getString("url"))
        assertEquals(1080, picked.getInt("quality"))
        // The input track still has its 4K url, so the choice doesn't rewrite data.
        assertEquals("u4k", data.getString("url"))
        // No 1080p the decoders accept: the first free 1080p all the same.
        assertEquals("a", hw.selectVariantWithFallback(data, unsupported) { false }.getString("url"))
        // No 1080p at all: the best remaining quality.
        val no1080 = track(variant(2160, "4K", "u4k"), variant(480, "480P", "d"), variant(720, "720P", "c"), variant(1080, "", "vip", vip = true))
        // Among 480, 720 and a VIP 1080, the free 720 is the best remaining quality.
        assertEquals("c", hw.selectVariantWithFallback(no1080, unsupported) { true }.getString("url"))

        // Kept as is: a decodable 4K, an offline track, and a 4K with only VIP or 4K alternatives.
        assertSame(data, hw.selectVariantWithFallback(data, { false }) { true })
        val offline = track(variant(720, "720P", "c")).put("offline", true)
        assertSame(offline, hw.selectVariantWithFallback(offline, unsupported) { true })
        // The only non-VIP variant is another 2160, so there is nothing to fall back to and the
        // same object returns.
        val onlyVip = track(variant(1080, "1080P", "vip", vip = true), variant(2160, "2160P HDR", "hdr"))
        assertSame(onlyVip, hw.selectVariantWithFallback(onlyVip, unsupported) { true })
    }

    @Test
    fun fourKIsDimmedOnlyWhenNoDecoderTakes2160p() {
        // The text 4k in desc marks a track as 4K even when the title doesn't, and so does quality
        // 2160 alone.
        assertTrue(hw.isTrack4k(JSONObject().put("title", "Movie").put("desc", "4k HDR")))
        assertTrue(hw.isTrack4k(JSONObject().put("quality", 2160)))
        assertFalse(hw.isTrack4k(JSONObject().put("title", "1080P").put("quality", 1080)))

        // A reason appears when the first two arguments are true and no list entry is true, the
        // empty list included.
        assertNotNull(hw.reasonFor4kUnsupported(true, true, listOf(false, false)))
        assertNotNull(hw.reasonFor4kUnsupported(true, true, emptyList()))
        // One true entry, or a false first argument, means no reason.
        assertNull(hw.reasonFor4kUnsupported(true, true, listOf(false, true)))
        assertNull(hw.reasonFor4kUnsupported(false, true, listOf(false)))
        // A 720 track has no 4K reason.
        assertNull(hw.getUnsupported4kReason(JSONObject().put("title", "720P").put("quality", 720)))
    }

    @Test
    fun softwareDecodersAreKnownByPlatformFlagOrName() {
        assertTrue(hw.isHardwareDecoder("OMX.qcom.video.decoder.hevc", false, 28, null))
        // A leading space doesn't hide the OMX.google name, so the decoder still counts as
        // software.
        assertFalse(hw.isHardwareDecoder(" OMX.google.h264.decoder", false, 28, null))
        assertFalse(hw.isHardwareDecoder("c2.android.hevc.decoder", false, 30, null))
        // A .sw. segment in a vendor name marks software, and a true second argument gives
        // software whatever the name.
        assertFalse(hw.isHardwareDecoder("omx.vendor.avc.sw.decoder", false, 28, null))
        assertFalse(hw.isHardwareDecoder("OMX.qcom.video.decoder.hevc", true, 28, null))
        // An empty name is never taken as hardware.
        assertFalse(hw.isHardwareDecoder("", false, 28, null))
        // From Android 10 the platform's own flag decides, whatever the name says.
        assertTrue(hw.isHardwareDecoder("c2.android.hevc.decoder", false, 29, true))
        assertFalse(hw.isHardwareDecoder("OMX.qcom.video.decoder.hevc", false, 29, false))
        // Before it, the flag is not trusted and the name rules apply.
        assertFalse(hw.isHardwareDecoder("OMX.google.h264.decoder", false, 28, true))
    }

    @Test
    fun codecNamesMapToTheMimeTypesProbed() {
        // Only vcodec and codec are set, so each case shows which field the mapping reads.
        fun mimes(vcodec: String, codec: String = "") = hw.getMimeTypes(JSONObject().put("vcodec", vcodec).put("codec", codec))
        // Spaces and case don't matter: H.264 gives video/avc and AV1 gives video/av01.
        assertEquals(listOf("video/avc"), mimes(" H.264 "))
        assertEquals(listOf("video/hevc"), mimes("hvc1"))
        assertEquals(listOf("video/av01"), mimes("AV1"))
        // With vcodec empty, the codec field is used instead.
        assertEquals(listOf("video/x-vnd.on2.vp9"), mimes("", "vp9"))
        // When neither field names a codec, both HEVC and AVC are probed, HEVC first.
        assertEquals(listOf("video/hevc", "video/avc"), mimes(""))
        // A full codec string such as avc1.64001f matches nothing, so nothing is probed.
        assertEquals(emptyList<String>(), mimes("avc1.64001f"))
    }
}
