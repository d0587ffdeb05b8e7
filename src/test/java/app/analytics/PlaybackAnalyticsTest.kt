package app.analytics

import android.app.Application
import app.anime.ContentScope
import app.analytics.PlaybackAnalytics.Playback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackAnalyticsTest {
    private var ids = 0
    private fun advance(old: Playback, at: Long, episode: String, position: Long, edition: String = "", valid: Boolean = true) =
        PlaybackAnalytics.advancePlayback(old, at, "d1", episode, valid, position, 1f, edition, "", "") { "play${++ids}" }

    @Test
    fun playIdLastsWhileTheSameContentPlaysOn() {
        val first = advance(Playback(), 1_000, "e1", 0)
        assertEquals("play1", first.play)
        assertFalse(first.valid)
        val second = advance(first, 2_000, "e1", 1_000)
        assertEquals("play1", second.play)
        assertTrue(second.valid)
        assertFalse(advance(second, 3_000, "e1", 2_000, valid = false).valid)
        assertFalse(advance(second, 3_000, "e1", 500).valid)

        val next = advance(second, 3_000, "e2", 2_000)
        assertEquals("play2", next.play)
        assertFalse(next.valid)
        assertEquals("play3", advance(second, 3_000, "e1", 2_000, edition = "international").play)
        assertEquals("play1", advance(second, 3_000, "e1", 2_000, edition = ContentScope.default.edition).play)

        val stopped = PlaybackAnalytics.advancePlayback(second, 3_000, "d1", "", true, 2_000, 1f, " ") { "x" }
        assertEquals(listOf("", "", false), listOf(stopped.drama, stopped.play, stopped.valid))
        assertEquals(ContentScope.default.edition, stopped.edition)
    }

    @Test
    fun timeIsCreditedOnlyToARecentValidSnapshot() {
        val state = Playback("d1", "e1", "p1", at = 10_000, position = 0, valid = true, edition = "international", market = "US", locale = "en")
        val accumulator = IntervalAccumulator()
        PlaybackAnalytics.accumulateInterval(accumulator, 10_000, 11_500, state)
        PlaybackAnalytics.accumulateInterval(accumulator, 11_500, 12_000, state)
        PlaybackAnalytics.accumulateInterval(accumulator, 12_000, 12_500, state.copy(at = 12_000, valid = false))
        val runs = accumulator.snapshot(12_500)
        assertEquals(listOf("d1" to "p1", "" to ""), runs.map { it.dramaId to it.playId })

        val json = PlaybackAnalytics.buildIntervalsJson(runs, 15_000)
        val credited = json.getJSONObject(0)
        assertEquals(listOf(3_500L, 1_500L), listOf(credited.getLong("ago_ms"), credited.getLong("duration_ms")))
        assertEquals(listOf("international", "US", "en"), listOf(credited.getString("edition"), credited.getString("market"), credited.getString("locale")))
        val idle = json.getJSONObject(1)
        assertEquals(listOf(2_500L, 1_000L), listOf(idle.getLong("ago_ms"), idle.getLong("duration_ms")))
        assertFalse(idle.has("edition"))
    }
}
