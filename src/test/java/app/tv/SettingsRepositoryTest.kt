/*
 * Saves UserSettings through SettingsRepository under Robolectric and reads them back through a
 * new instance, which proves persistence rather than an in-memory copy. It then writes raw values
 * into "tv_cinema_prefs" to see how loading repairs unknown or blank entries. The last test covers
 * per-channel search history: newest first, repeats removed, capped at 12.
 */
package app.tv

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedSettingsReadBackAndUnknownValuesFallBack() {
        val saved = UserSettings(DecoderMode.FORCE_SOFTWARE, false,
            DanmakuSettings(false, 50, DanmakuArea.FULL, DanmakuSize.LARGE), "JP", "ja")
        SettingsRepository(context).saveSettings(saved)
        assertEquals(saved, SettingsRepository(context).loadSettings())

        // commit writes synchronously, so the next load sees these raw values.
        context.getSharedPreferences("tv_cinema_prefs", Context.MODE_PRIVATE).edit()
            .putString("decoder_mode", "FORCE_SOFTWARE").putString("danmaku_area", "HUGE")
            .putInt("danmaku_opacity", 60).putString("intl_market", " us ").putString("intl_locale", " ").commit()
        val loaded = SettingsRepository(context).loadSettings()
        assertEquals(DecoderMode.AUTO_HARDWARE, loaded.decoderMode)
        // The unknown area "HUGE" falls back to HALF, while the font size saved earlier stays
        // LARGE.
        assertEquals(DanmakuArea.HALF, loaded.danmaku.area)
        assertEquals(DanmakuSize.LARGE, loaded.danmaku.fontSize)
        assertEquals(85, loaded.danmaku.opacityPercent)
        // The market is trimmed and upper-cased; a blank locale falls back to zh-Hant.
        assertEquals("US", loaded.intlMarket)
        assertEquals("zh-Hant", loaded.intlLocale)
    }

    @Test
    fun searchHistoryIsPerChannelNewestFirstWithoutRepeatsAndCappedAt12() {
        val repo = SettingsRepository(context)
        (1..12).forEach { repo.saveSearchKeyword(ContentType.ANIME, "k$it") }
        // The 13th keyword pushes the oldest, k1, out, leaving 12 newest first.
        assertEquals((13 downTo 2).map { "k$it" }, repo.saveSearchKeyword(ContentType.ANIME, "k13"))
        // " K5 " is trimmed but keeps its case and replaces the older "k5": K5, then k13 to k6,
        // then k4 to k2, still 12 entries.
        val history = repo.saveSearchKeyword(ContentType.ANIME, " K5 ")
        assertEquals(listOf("K5") + (13 downTo 6).map { "k$it" } + (4 downTo 2).map { "k$it" }, history)
        assertEquals(history, SettingsRepository(context).loadSearchHistory(ContentType.ANIME))
        // A blank keyword saves nothing and returns the current history.
        assertEquals(history, repo.saveSearchKeyword(ContentType.ANIME, "   "))
        // Each channel keeps its own list, so mainland has none.
        assertTrue(repo.loadSearchHistory(ContentType.MAINLAND).isEmpty())

        repo.clearSearchHistory(ContentType.ANIME)
        assertTrue(repo.loadSearchHistory(ContentType.ANIME).isEmpty())
    }
}
