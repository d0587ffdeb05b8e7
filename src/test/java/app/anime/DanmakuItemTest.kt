/*
 * Tests DanmakuItem.companion.fromJson: colour and font size are normalised, VIP is allowed only
 * for a registered author, and the id and position are required and checked.
 */
package app.anime

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DanmakuItemTest {
    /**
     * A 32-character lowercase hex id, the only form fromJson accepts.
     */
    private val id = "0123456789abcdef".repeat(2)
    private fun parse(extra: String, at: Long = 5_000) =
        DanmakuItem.companion.fromJson(JSONObject("""{"id":"$id","position_ms":$at,"body":"hi"$extra}"""))

    @Test
    fun colourAndFontSizeAreNormalisedAndVipNeedsARegisteredAuthor() {
        val plain = parse("")
        // Without styling fields the defaults are #FFFFFF, size 24 and no VIP.
        assertEquals(listOf("#FFFFFF", 24, false), listOf(plain.color, plain.fontSize, plain.vip))
        // A full #rrggbb colour is kept as sent, and font size 40 is clamped down to 32.
        assertEquals(listOf("#ff0000", 32), parse(""","color":"#ff0000","font_size":40""").let { listOf(it.color, it.fontSize) })
        // The short #fff form falls back to white, and size 10 is raised to 16.
        assertEquals(listOf("#FFFFFF", 16), parse(""","color":"#fff","font_size":10""").let { listOf(it.color, it.fontSize) })
        // VIP is ignored unless author_type is registered.
        assertEquals(false, parse(""","vip":true""").vip)
        val registered = parse(""","vip":true,"author_type":"registered"""")
        assertEquals(true to DanmakuAuthor.REGISTERED, registered.vip to registered.author)
    }

    @Test
    fun idAndPositionAreRequiredAndChecked() {
        // 86400000 ms, one day, is the largest position accepted; -1 and 86400001 throw.
        assertEquals(86_400_000L, parse("", 86_400_000L).positionMs)
        for (at in listOf(-1L, 86_400_001L)) assertThrows(IllegalArgumentException::class.java) { parse("", at) }
        // An uppercase id and a 31-character id are refused.
        for (bad in listOf(id.uppercase(), id.drop(1))) assertThrows(IllegalArgumentException::class.java) {
            DanmakuItem.companion.fromJson(JSONObject("""{"id":"$bad","position_ms":1,"body":"x"}"""))
        }
        // Without position_ms the parse fails.
        assertThrows(Exception::class.java) { DanmakuItem.companion.fromJson(JSONObject("""{"id":"$id","body":"x"}""")) }
    }
}
