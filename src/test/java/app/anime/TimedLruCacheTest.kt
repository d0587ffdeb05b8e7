/*
 * Tests TimedLruCache, which keeps values under an id and a key, each with an expiry, and reads
 * time from the mutable now. An entry within 15 s of its expiry is not served, a different id
 * clears every entry, and past 32 entries the least recently used one is dropped.
 */
package app.anime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimedLruCacheTest {
    private var now = 100_000L
    private val cache = TimedLruCache { now }

    @Test
    fun entriesWithinFifteenSecondsOfExpiryAreNotServed() {
        // An expiry of 115_000 is exactly 15_000 after now, which already counts as too close.
        cache.put("t", "e1", "v1", 115_000L)
        assertNull(cache.get("t", "e1"))
        cache.put("t", "e1", "v1", 130_000L)
        assertEquals("v1", cache.get("t", "e1"))
        now = 115_000L
        assertNull(cache.get("t", "e1"))
        now = 100_000L
        // The entry refused at 115_000 stays gone after the clock moves back to 100_000, so the
        // failed read removed it.
        assertNull(cache.get("t", "e1"))
    }

    @Test
    fun anotherIdDropsEveryEntry() {
        cache.put("t", "e1", "v1", 200_000L)
        assertNull(cache.get("u", "e1"))
        cache.put("u", "e2", "v2", 200_000L)
        assertNull(cache.get("t", "e2"))
    }

    @Test
    fun leastRecentlyUsedIsEvictedBeyondThirtyTwo() {
        for (i in 0 until 32) cache.put("t", "e$i", i, 200_000L)
        assertEquals(0, cache.get("t", "e0"))
        // Reading e0 just before made e1 the least recently used entry, so e1 is evicted to make
        // room for e32.
        cache.put("t", "e32", 32, 200_000L)
        assertEquals(0, cache.get("t", "e0"))
        assertNull(cache.get("t", "e1"))
        assertEquals(32, cache.get("t", "e32"))
    }
}
