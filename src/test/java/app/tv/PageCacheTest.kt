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
    private val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("page_cache_test", Context.MODE_PRIVATE)
    private val store = PreferencesStore(prefs)
    private fun cache(maxEntries: Int = 8, maxBytes: Int = 4096) = PageCache(store, { now }, maxEntries, maxBytes)

    @Test
    fun entriesAreFreshThenStaleThenDropped() {
        val cache = cache()
        cache.put2("home", "P", 60_000, 600_000, false, true)
        now += 60_000
        assertEquals(CacheHit("P", true, 1_000_000L), cache.lookup("home"))
        now += 1
        assertEquals(CacheHit("P", false, 1_000_000L), cache.lookup("home"))
        now += 540_000
        assertNull(cache.lookup("home"))
        assertEquals(emptySet<String>(), prefs.all.keys)

        // Lifetimes below a second are raised to one second; a save "in the future" is dropped.
        cache.put2("short", "S", 0, 500, false, false)
        now += 1_000
        assertEquals(true, cache.lookup("short")?.isFresh)
        now += 1
        assertNull(cache.lookup("short"))
        cache.put2("later", "L", 60_000, 60_000, false, false)
        now -= 1
        assertNull(cache.lookup("later"))

        cache.put2(" ", "x", 60_000, 60_000, false, true)
        cache.put2("empty", "", 60_000, 60_000, false, true)
        assertNull(cache.lookup(" "))
        assertNull(cache.lookup("empty"))

        cache.put2("n", "42", 60_000, 60_000, false, false)
        assertEquals(CacheHit(42, true, now), cache.get("n") { (it as String).toInt() })
        assertNull(cache.get("n") { error("bad payload") })
        assertEquals("42", cache.lookup("n")?.value)
    }

    @Test
    fun leastRecentlyUsedEntriesLeaveMemoryAndStore() {
        val cache = cache(maxEntries = 2, maxBytes = 200)
        cache.put2("a", "A", 60_000, 600_000, false, true)
        now += 10
        cache.put2("b", "B", 60_000, 600_000, false, true)
        cache.lookup("a")
        now += 10
        cache.put2("c", "C", 60_000, 600_000, false, true)
        assertNull(cache.lookup("b"))
        assertEquals(setOf("a", "c"), prefs.all.keys)

        // Too big to persist: kept in memory only.
        cache.put2("big", "x".repeat(300), 60_000, 600_000, false, true)
        assertEquals(300, (cache.lookup("big")?.value as String).length)
        assertEquals(setOf("c"), prefs.all.keys)
    }

    @Test
    fun restoreKeepsLiveRowsAndDeletesDeadOnes() {
        val first = cache()
        first.put2("old", "O", 60_000, 120_000, false, true)
        now += 100_000
        first.put2("new", "N", 60_000, 120_000, false, true)
        store.write("broken", "{not json")
        store.write("future", """{"v":1,"at":${now + 60_000},"data":"F"}""")
        now += 30_000

        val restored = cache()
        assertNull(restored.lookup("old"))
        assertEquals(CacheHit("N", true, now - 30_000), restored.lookup("new"))
        assertEquals(setOf("new"), prefs.all.keys)

        // Only the newest maxEntries rows come back.
        first.put2("newer", "W", 60_000, 120_000, false, true)
        val small = cache(maxEntries = 1)
        assertNull(small.lookup("new"))
        assertEquals("W", small.lookup("newer")?.value)
        assertEquals(setOf("newer"), prefs.all.keys)
    }

    @Test
    fun userScopedPrefixedAndAllEntriesCanBeCleared() {
        val cache = cache()
        cache.put2("anime:home", "H", 60_000, 600_000, false, true)
        cache.put2("anime:favorites", "F", 60_000, 600_000, true, true)
        cache.put2("drama:home", "D", 60_000, 600_000, false, true)
        cache.evictExpired()
        assertNull(cache.lookup("anime:favorites"))
        assertEquals(setOf("anime:home", "drama:home"), prefs.all.keys)

        cache.removePrefix("anime:")
        assertNull(cache.lookup("anime:home"))
        assertEquals(setOf("drama:home"), prefs.all.keys)

        cache.clearMemory()
        assertNull(cache.lookup("drama:home"))
        assertEquals("D", cache().lookup("drama:home")?.value)
        cache.clearAll()
        assertEquals(emptySet<String>(), prefs.all.keys)
    }
}
