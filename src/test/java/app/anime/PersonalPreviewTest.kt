/*
 * Tests PersonalPreview, which serves pages of a fixed set of kinds through a caller-supplied
 * fetch lambda, caches them under a scope key, and stores a converted copy of page 1 as a per-kind
 * preview. The store is a ConfigBundle over Robolectric SharedPreferences. The fixture counts real
 * fetches, so a test can tell a cached answer, which keeps its old n, from a new fetch. The cases
 * cover the preview's life across refresh, caching per kind and page, and how a generation bump
 * changes the scope key and forces a refetch.
 */
package app.anime

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PersonalPreviewTest {
    private val store = ConfigBundle(RuntimeEnvironment.getApplication().getSharedPreferences("p", 0),
        DeviceFingerprint({ "c" }, { "d" }, ContentScope()), "v", 64, true)
    /**
     * Only history and favorite are accepted kinds, and the converter lambda turns a fetched {n}
     * into a preview {p: n}.
     */
    private val preview = PersonalPreview(store, "anime", listOf("history", "favorite"), { JSONObject().put("p", it.getInt("n")) }, { 0L })
    private var fetches = 0
    /**
     * Each real fetch answers {n: running fetch count}, so n tells which fetch produced a page.
     */
    private fun read(kind: String = "history", version: Int = 1) = runBlocking { preview.read(kind, version) { JSONObject().put("n", ++fetches) } }

    @Test
    fun firstPageIsStoredAsPreviewAndDroppedOnRefresh() {
        assertEquals(1, read().getInt("n"))
        assertEquals(1, preview.loadPreview("history")!!.getInt("p"))
        // Page 2 is fetched but leaves no preview, because only the first page is saved.
        read("favorite", 2)
        assertNull(preview.loadPreview("favorite"))
        // Kinds named in retainPreviewKinds keep their preview; a refresh with no argument drops
        // the history preview as well.
        preview.refresh(retainPreviewKinds = setOf("history"))
        assertEquals(1, preview.loadPreview("history")!!.getInt("p"))
        preview.refresh()
        assertNull(preview.loadPreview("history"))
        // A kind outside the configured list is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { read("other") }
    }

    @Test
    fun eachKindAndPageIsFetchedForItself() {
        read("history", 2)
        // The history page 2 fetch came first, so favorite page 2 is a new fetch with n = 2 rather
        // than a hit; favorite page 3 is the third fetch.
        assertEquals(2, read("favorite", 2).getInt("n"))
        assertEquals(3, read("favorite", 3).getInt("n"))
    }

    @Test
    fun generationBumpChangesTheScopeKeyAndRefetches() {
        // The second read is served from the cache, so fetches stays at 1.
        read("favorite", 2); read("favorite", 2)
        assertEquals(1, fetches)
        val key = preview.cacheKey()
        // The bump is made on the companion, yet it changes the key of this existing instance, so
        // the cached favorite page is no longer found.
        PersonalPreview.bumpGeneration()
        assertEquals(false, key == preview.cacheKey())
        read("favorite", 2)
        assertEquals(2, fetches)
    }
}
