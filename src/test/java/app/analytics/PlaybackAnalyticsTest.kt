/*
 * Tests how PlaybackAnalytics.advancePlayback keeps or replaces a play id as playback moves on,
 * and how accumulateInterval and buildIntervalsJson credit elapsed time. Each advance feeds the
 * returned Playback into the next call, so every assertion depends on the state built up by the
 * calls before it.
 */
package app.analytics

import android.app.Application
import app.analytics.PlaybackAnalytics.Playback
import app.anime.ContentScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackAnalyticsTest {
    /**
     * Counts the ids handed out, so the generator yields play1, play2, play3 in call order and a
     * test can tell whether a new id was minted.
     */
    private var ids = 0
    /**
     * Fixes the drama to d1 and the speed to 1f, so only time, episode, position and edition vary
     * between calls.
     */
    private fun advance(old: Playback, at: Long, episode: String, position: Long, edition: String = "") =
        PlaybackAnalytics.advancePlayback(old, at, "d1", episode, true, position, 1f, edition) { "play${++ids}" }

    @Test
    fun playIdLastsWhileTheSameContentPlaysOn() {
        // The first advance mints play1 but is not yet valid; the second, 1000 ms later with the
        // position 1000 ms on, keeps play1 and turns valid.
        val first = advance(Playback(), 1_000, "e1", 0)
        val second = advance(first, 2_000, "e1", 1_000)
        assertEquals(listOf("play1", false, "play1", true), listOf(first.play, first.valid, second.play, second.valid))
        // A new episode mints play2 and clears validity again; the ids counter now stands at 2.
        assertEquals(listOf("play2", false), advance(second, 3_000, "e2", 2_000).let { listOf(it.play, it.valid) })
        // Changing the edition to international mints a fresh id, play3, even though the episode
        // stays e1.
        assertEquals("play3", advance(second, 3_000, "e1", 2_000, edition = "international").play)
        // Passing the default edition counts as no change from the empty edition, so play1 is
        // kept.
        assertEquals("play1", advance(second, 3_000, "e1", 2_000, edition = ContentScope.default.edition).play)
        // An empty episode stops playback: drama and play id are cleared, and the blank edition "
        // " is stored as the default edition.
        val stopped = PlaybackAnalytics.advancePlayback(second, 3_000, "d1", "", true, 2_000, 1f, " ") { "x" }
        assertEquals(listOf("", "", false, ContentScope.default.edition), listOf(stopped.drama, stopped.play, stopped.valid, stopped.edition))
    }

    @Test
    fun timeIsCreditedOnlyToARecentValidSnapshot() {
        // The snapshot is taken at 10000 ms and is valid, so only an interval starting close to
        // that time is credited.
        val state = Playback("d1", "e1", "p1", at = 10_000, valid = true, edition = "international", market = "US", locale = "en")
        val accumulator = IntervalAccumulator()
        // Only this 1500 ms interval is credited; the next one starts 1500 ms after the snapshot,
        // and the one after that carries an invalid snapshot.
        PlaybackAnalytics.accumulateInterval(accumulator, 10_000, 11_500, state)
        PlaybackAnalytics.accumulateInterval(accumulator, 11_500, 12_000, state) // snapshot too old
        PlaybackAnalytics.accumulateInterval(accumulator, 12_000, 12_500, state.copy(at = 12_000, valid = false))
        // ago_ms counts back from 15000 to each interval's end: 15000 - 11500 gives 3500 for the
        // credited entry.
        val json = PlaybackAnalytics.buildIntervalsJson(accumulator.snapshot(12_500), 15_000)
        val credited = json.getJSONObject(0)
        assertEquals(listOf<Any>(3_500L, 1_500L, "d1", "p1", "international", "US", "en"), listOf("ago_ms", "duration_ms").map { credited.getLong(it) } +
            listOf("drama_id", "play_id", "edition", "market", "locale").map { credited.getString(it) })
        // The two uncredited intervals, 11500 to 12000 and 12000 to 12500, come out as one idle
        // entry: 1000 ms long, ending 2500 ms before 15000, with an empty drama_id and no edition.
        val idle = json.getJSONObject(1)
        assertEquals(listOf<Any>(2_500L, 1_000L, "", false), listOf(idle.getLong("ago_ms"), idle.getLong("duration_ms"), idle.getString("drama_id"), idle.has("edition")))
    }
}
