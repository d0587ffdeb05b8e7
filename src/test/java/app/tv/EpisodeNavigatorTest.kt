/*
 * Tests EpisodeGrouper, which splits EpisodeItem lists into labelled pages and finds the page that
 * holds a given episode. Also tests EpisodeNavigator's rules for listing next episodes, showing
 * the next-episode hint, and computing a poll deadline from an ISO expiry time.
 */
package app.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EpisodeNavigatorTest {
    /**
     * Episode n gets id en and number n. The one numbered unavailable is marked as not available;
     * 0 marks none.
     */
    private fun episodes(count: Int, unavailable: Int = 0) =
        (1..count).map { EpisodeItem("e$it", it, "", false, it != unavailable) }

    @Test
    fun episodesArePagedInOrderAndTheCurrentPageIsFound() {
        val grouper = EpisodeGrouper.INSTANCE
        // The input is reversed, yet ascending pages come out in number order with 10 per page.
        // Full pages get a range label and the last single episode its own label.
        val ascending = grouper.groupEpisodes(episodes(21).reversed(), 10, false)
        assertEquals(listOf("1 - 10 集", "11 - 20 集", "第 21 集"), ascending.map { (it as EpisodeGroup).label })
        assertEquals((11..20).map { "e$it" }, (ascending[1] as EpisodeGroup).items.map { (it as EpisodeItem).id })
        assertEquals(1, grouper.indexOfEpisode(ascending, "e15"))
        // An unknown id falls back to page 0.
        assertEquals(0, grouper.indexOfEpisode(ascending, "missing"))

        val descending = grouper.groupEpisodes(episodes(21), 10, true)
        // Descending pages start at the highest number: 21 to 12, 11 to 2, then 1 alone.
        assertEquals(listOf("21 - 12 集", "11 - 2 集", "第 1 集"), descending.map { (it as EpisodeGroup).label })
        assertEquals(2, grouper.indexOfEpisode(descending, "e1"))
    }

    @Test
    fun nextEpisodesSkipUnavailableOnesAndAnimeOffersOne() {
        val nav = EpisodeNavigator.instance
        val list = episodes(5, unavailable = 3)
        // After e2, the unavailable e3 is skipped. MAINLAND lists every later episode, while ANIME
        // gets only the first.
        assertEquals(listOf("e4", "e5"), nav.findNextEpisodes(list, "e2", ContentType.MAINLAND).map { (it as EpisodeItem).id })
        assertEquals(listOf("e4"), nav.findNextEpisodes(list, "e2", ContentType.ANIME).map { (it as EpisodeItem).id })
        assertTrue(nav.findNextEpisodes(list, "e5", ContentType.MAINLAND).isEmpty())
        // The list is empty after the last episode and for an unknown id.
        assertTrue(nav.findNextEpisodes(list, "e9", ContentType.MAINLAND).isEmpty())
    }

    @Test
    fun nextEpisodeHintShowsNearTheEndOfAnAnimeEpisode() {
        val nav = EpisodeNavigator.instance
        // For ANIME, 80 s left of 1_500 s shows the hint, but 100 s left does not. A 180 s episode
        // shows it from the start.
        assertTrue(nav.shouldShowNextEpisodeHint(ContentType.ANIME, true, false, 1_420_000, 1_500_000))
        assertFalse(nav.shouldShowNextEpisodeHint(ContentType.ANIME, true, false, 1_400_000, 1_500_000))
        assertTrue(nav.shouldShowNextEpisodeHint(ContentType.ANIME, true, false, 0, 180_000))
        // MAINLAND shows it from the start unless the third boolean is true, and a false second
        // argument suppresses it even near the end.
        assertTrue(nav.shouldShowNextEpisodeHint(ContentType.MAINLAND, true, false, 0, 1_500_000))
        assertFalse(nav.shouldShowNextEpisodeHint(ContentType.MAINLAND, true, true, 0, 1_500_000))
        assertFalse(nav.shouldShowNextEpisodeHint(ContentType.ANIME, false, false, 1_499_000, 1_500_000))
    }

    @Test
    fun pollDeadlineEndsBeforeExpiryAndIsCapped() {
        val nav = EpisodeNavigator.instance
        // Expiry 1_100_000 gives 15 s earlier, 1_085_000. A far expiry is capped at now + 180_000.
        // An expiry less than 15 s away clamps to now. Text that cannot be parsed gives now +
        // 120_000.
        assertEquals(1_085_000L, nav.computePollDeadline("1970-01-01T00:18:20Z", 1_000_000))
        assertEquals(1_180_000L, nav.computePollDeadline("1970-01-01T01:00:00Z", 1_000_000))
        assertEquals(1_000_000L, nav.computePollDeadline("1970-01-01T00:16:50Z", 1_000_000))
        assertEquals(1_120_000L, nav.computePollDeadline("not a time", 1_000_000))
    }
}
