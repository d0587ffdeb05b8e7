/*
 * Tests SearchCache, which loads danmaku for the one-minute window holding a time. It calls the
 * page lambda page by page until a page reports no more, stops early at an item cap, then drops
 * duplicate ids, sorts and caches the window. The fixture logs the arguments of every lambda call
 * in calls, so the tests can count page requests and spot cache hits. Cases cover window bounds up
 * to the end of a day, the cap, items outside the window, how many windows are kept per episode,
 * and a fetch overtaken by a newer one.
 */
package app.anime

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchCacheTest {
    /**
     * The id is n as 32 hex digits, so tests read ids back with toInt(16).
     */
    private fun item(n: Int, at: Long) = DanmakuItem("%032x".format(n), "t$n", at, "#FFFFFF", 24, "", false, null, DanmakuAuthor.GUEST)
    private val calls = mutableListOf<List<Any>>()

    /**
     * The pages lambda sees only the window start and the page number; every call argument is
     * still logged in calls.
     */
    private fun cache(max: Int = 1000, pages: (Long, Int) -> DanmakuPage) =
        SearchCache({ drama, episode, from, to, page -> calls += listOf(drama, episode, from, to, page); pages(from, page) }, max)

    @Test
    fun minuteWindowIsPagedDedupedSortedAndServedFromCache() = runBlocking {
        val cache = cache { from, page ->
            if (page == 1) DanmakuPage(listOf(item(2, from + 500), item(1, from + 500)), true)
            else DanmakuPage(listOf(item(1, from + 500), item(3, from + 100)), false)
        }
        // 125_000 lies in the minute from 120_000 to 180_000, so both page requests carry those
        // bounds.
        val result = cache.fetchAndCache("d", "e", 125_000L, false)!!
        assertEquals(listOf(listOf("d", "e", 120_000L, 180_000L, 1), listOf("d", "e", 120_000L, 180_000L, 2)), calls)
        // Item 1 arrives on both pages but appears once. Item 3 at from+100 sorts first, and 1
        // comes before 2 at the same time even though 2 arrived first.
        assertEquals(listOf(3, 1, 2), result.items.map { it.id.toInt(16) })
        assertFalse(result.atCap)
        // 179_999 is the window's last millisecond, so the same result object is served.
        assertSame(result, cache.getCached("d", "e", 179_999L))
        // A fetch for an already cached window returns it without calling the lambda, so calls
        // stays at 2.
        assertSame(result, cache.fetchAndCache("d", "e", 120_000L, false))
        assertEquals(2, calls.size)

        // 86_400_000 is 24 × 3_600_000; the last window of the day ends exactly there, and a time
        // equal to it is refused.
        val last = cache.fetchAndCache("d", "e", 86_399_999L, false)!!
        assertEquals(86_340_000L to 86_400_000L, last.fromTime to last.windowEnd)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { cache.fetchAndCache("d", "e", 86_400_000L, false) } }
        // Another episode drops the windows of this one; invalidate drops all.
        cache.fetchAndCache("d", "e2", 0L, false)
        assertNull(cache.getCached("d", "e", 120_000L))
        cache.invalidate()
        assertNull(cache.getCached("d", "e2", 0L))
    }

    @Test
    fun windowStopsAtTheItemCapAndRefusesItemsOutsideIt() = runBlocking {
        // With max 2 the first page already holds two items, so paging stops even though the page
        // reports more.
        val capped = cache(max = 2) { from, page -> DanmakuPage(listOf(item(page * 2, from), item(page * 2 + 1, from + 1)), true) }
            .fetchAndCache("d", "e", 0L, false)!!
        assertTrue(capped.atCap)
        assertEquals(2, capped.items.size)
        assertEquals(1, calls.size)
        // Exactly max items with no further page is not marked atCap.
        val exact = cache(max = 2) { from, _ -> DanmakuPage(listOf(item(1, from), item(2, from)), false) }.fetchAndCache("d", "e", 0L, false)!!
        assertFalse(exact.atCap)
        // An item at from + 60_000 belongs to the next window, so the whole fetch fails and
        // nothing is cached.
        val outside = cache { from, _ -> DanmakuPage(listOf(item(1, from + 60_000L)), false) }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { outside.fetchAndCache("d", "e", 0L, false) } }
        assertNull(outside.getCached("d", "e", 0L))
    }

    @Test
    fun onlyThreeWindowsAreKeptAndANewerFetchVoidsAnOlderOne() = runBlocking {
        // lateinit lets the page lambda call back into the same cache while the 600_000 window is
        // still loading.
        lateinit var cache: SearchCache
        cache = cache { from, _ ->
            if (from == 600_000L) runBlocking { cache.fetchAndCache("d", "e", 0L, false) }
            DanmakuPage(emptyList(), false)
        }
        // The four windows 60_000 to 240_000 are fetched in turn, and the first is dropped when
        // the fourth arrives.
        for (m in 1..4) cache.fetchAndCache("d", "e", m * 60_000L, false)
        assertNull(cache.getCached("d", "e", 60_000L))
        assertEquals(240_000L, cache.getCached("d", "e", 240_000L)!!.fromTime)
        // The overtaken fetch yields null, while the window 0 fetched during it stays cached.
        assertNull(cache.fetchAndCache("d", "e", 600_000L, false))
        assertEquals(0L, cache.getCached("d", "e", 0L)!!.fromTime)
    }
}
