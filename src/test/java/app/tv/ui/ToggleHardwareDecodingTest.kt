package app.tv.ui

import app.tv.DanmakuArea
import app.tv.DanmakuSettings
import app.tv.DanmakuSize
import app.tv.DecoderMode
import app.tv.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class ToggleHardwareDecodingTest {
    @Test
    fun decoderItemFlipsBetweenHardwareAndSoftwareKeepingTheRest() {
        val danmaku = DanmakuSettings(true, 80, DanmakuArea.QUARTER, DanmakuSize.MEDIUM)
        val hardware = UserSettings(DecoderMode.AUTO_HARDWARE, false, danmaku, "HK", "zh-HK")
        var saved: UserSettings? = null
        ToggleHardwareDecoding(hardware) { saved = it }.invoke()
        assertEquals(UserSettings(DecoderMode.FORCE_SOFTWARE, false, danmaku, "HK", "zh-HK"), saved)
        ToggleHardwareDecoding(saved!!) { saved = it }.invoke()
        assertEquals(hardware, saved)
    }
}
