/*
 * Tests PageCache, which keeps entries in memory and in SharedPreferences through
 * PreferencesStore, on an injectable clock. An entry is fresh up to its fresh time and stale up to
 * its expiry, then it is removed from both levels. The store is limited by entry count and byte
 * size. A new cache over the same store restores the surviving rows.
 */
package app.tv

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PageCacheTest {
    private var now = 1_000_000L
    /**
     * Robolectric backs the store with a real SharedPreferences file, and prefs.all.keys shows
     * what was persisted.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("page_cache_test", Context.MODE_PRIVATE)
    private val store = PreferencesStore(prefs)
    private fun cache(maxEntries: Int = 8, maxBytes: Int = 4096) = PageCache(store, { now }, maxEntries, maxBytes)
    /**
     * Shorthand that fixes the fresh time at 60_000 ms and the expiry at 120_000 ms.
     */
    private fun PageCache.put(key: String, payload: String, user: Boolean = false) = put2(key, payload, 60_000, 120_000, user, true)

    @Test
    fun entriesAreFreshThenStaleThenDropped() {
        val cache = cache()
        cache.put("home", "P")
        // At exactly 60_000 ms the entry is still fresh, and the CacheHit keeps its save time.
        now += 60_000
        assertEquals(CacheHit("P", true, 1_000_000L), cache.lookup("home"))
        now += 1
        assertEquals(CacheHit("P", false, 1_000_000L), cache.lookup("home"))
        // Past 120_000 ms the lookup misses and the row is also deleted from the store.
        now += 60_000
        assertNull(cache.lookup("home"))
        assertEquals(emptySet<String>(), prefs.all.keys)

        cache.put2("short", "S", 0, 500, false, false) // lifetimes under a second are raised to one
        now += 1_000
        assertEquals(true, cache.lookup("short")?.isFresh)
        now -= 1_001 // saved "in the future"
        assertNull(cache.lookup("short"))

        cache.put("n", "42")
        // get passes the payload through the lambda, and a lambda that throws gives null instead
        // of an exception.
        assertEquals(CacheHit(42, true, now), cache.get("n") { (it as String).toInt() })
        assertNull(cache.get("n") { error("bad payload") })
    }

    @Test
    fun leastRecentlyUsedAndOversizedEntriesLeaveTheStore() {
        val cache = cache(maxEntries = 2, maxBytes = 200)
        // Looking up a makes b the least recently used, so adding c evicts b.
        cache.put("a", "A"); cache.put("b", "B"); cache.lookup("a"); cache.put("c", "C")
        assertNull(cache.lookup("b"))
        assertEquals(setOf("a", "c"), prefs.all.keys)
        cache.put("big", "x".repeat(300)) // memory only
        assertEquals(300, (cache.lookup("big")?.value as String).length)
        // Adding big still evicted a, the least recently used entry, although big itself was not
        // written to the store.
        assertEquals(setOf("c"), prefs.all.keys)
    }

    @Test
    fun restoreKeepsTheNewestLiveRowsAndDeletesTheRest() {
        val first = cache()
        first.put("old", "O")
        now += 100_000
        first.put("new", "N")
        // A row that is not JSON and a row saved in the future are both thrown away when a new
        // cache restores.
        store.write("broken", "{not json")
        store.write("future", """{"v":1,"at":${now + 60_000},"data":"F"}""")
        now += 30_000
        // The new cache restores new, which is 30 s old and still fresh. old is 130 s old, past
        // its expiry, and is deleted along with the bad rows.
        assertEquals(CacheHit("N", true, now - 30_000), cache().lookup("new"))
        assertEquals(setOf("new"), prefs.all.keys)

        first.put("newer", "W")
        // With room for one entry, restore keeps only the newest row.
        val small = cache(maxEntries = 1)
        assertEquals(listOf(null, "W"), listOf(small.lookup("new"), small.lookup("newer")?.value))
        assertEquals(setOf("newer"), prefs.all.keys)
    }

    @Test
    fun userScopedPrefixedAndAllEntriesCanBeCleared() {
        val cache = cache()
        cache.put("anime:home", "H"); cache.put("anime:favorites", "F", user = true); cache.put("drama:home", "D")
        // Only entries put with user true are evicted.
        cache.evictUserScoped()
        assertEquals(setOf("anime:home", "drama:home"), prefs.all.keys)
        // removePrefix drops matching entries from both memory and the store.
        cache.removePrefix("anime:")
        assertEquals(listOf(null, null), listOf(cache.lookup("anime:home"), cache.lookup("anime:favorites")))
        assertEquals(setOf("drama:home"), prefs.all.keys)
        cache.clearMemory()
        // After clearMemory this cache misses, yet a new cache still restores D from the store.
        assertEquals(listOf(null, "D"), listOf(cache.lookup("drama:home"), cache().lookup("drama:home")?.value))
        cache.clearAll()
        assertEquals(emptySet<String>(), prefs.all.keys)
    }
}
