/*
 * Tests AnimeJsonParser's rules for server JSON: home feed, media item, paged list, filters,
 * series detail, URL and id checks, retry policy, retry directives taken from exception chains,
 * and play responses with their variants. Each test builds JSON through the small helpers below,
 * and its assertions show which values are clamped, trimmed, dropped or refused.
 */
package app.anime

import android.app.Application
import app.session.BusinessException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnimeJsonParserTest {
    /**
     * Ids made of 32 lowercase characters, the form ensureId accepts.
     */
    private val a = "a".repeat(32)
    private val b = "b".repeat(32)
    /**
     * An empty path stays empty; any other path is appended to a fixed image host, which lets the
     * assertions show which source field became the image.
     */
    private val media: (String) -> String = { if (it.isEmpty()) "" else "https://img.standin.test$it" }
    /**
     * Builds a minimal item with id and title; extra is spliced in raw and must start with a
     * comma.
     */
    private fun item(id: String, extra: String = "") = """{"id":"$id","title":"T$id"$extra}"""

    @Test
    fun homeFeedKeepsHeroSectionsAndRootCategories() {
        // The categories include a duplicate id 3, a child with parent_id 3, and an id of 0.
        val json = JSONObject("""{"hero":[${item(a, ""","cover":"/c.jpg","banner":"/b.jpg"""")}],"hero_mode":"manual",
            "sections":[{"key":"tv","title":"TV","items":[${item(b)}]}],
            "categories":[{"id":3,"name":" Kids "},{"id":4,"name":"Sub","parent_id":3},{"id":3,"name":"Again"},{"id":0,"name":"x"}]}""")
        val home = AnimeJsonParser.parseHomeFeed(json, "", media)
        val hero = home.hero.single() as AnimeCard
        assertEquals(listOf(a, "https://img.standin.test/c.jpg", "https://img.standin.test/b.jpg"), listOf(hero.id, hero.cover, hero.banner))
        assertEquals(listOf("tv" to listOf(b)), home.sections.map { (it as Section).key to it.items.map { c -> (c as AnimeCard).id } })
        // Only the first category with id 3 survives, with its name trimmed; the child and the
        // zero id are dropped.
        assertEquals(listOf(CategoryItem("3", "Kids", "3", "")), home.channels)
        assertTrue(home.manualHero)

        // A category feed may only carry that category's section.
        assertEquals(1, AnimeJsonParser.parseHomeFeed(json, "tv", media).sections.size)
        // A category feed for movie that carries a tv section is refused.
        assertThrows(IllegalArgumentException::class.java) { AnimeJsonParser.parseHomeFeed(json, "movie", media) }
        // Uppercase letters make the hero id invalid, which fails the whole feed.
        val bad = JSONObject("""{"hero":[${item("A".repeat(32))}]}""")
        assertThrows(IllegalArgumentException::class.java) { AnimeJsonParser.parseHomeFeed(bad, "", media) }
    }

    @Test
    fun mediaItemFallsBackToCoverUrlAndRootCategory() {
        // The item has no cover field, only cover_url, and its root_category_id is 0.
        val card = AnimeJsonParser.parseMediaItem(JSONObject(item(a, ""","cover_url":"/u.jpg","category_id":7,"root_category_id":0,
            "slide_id":5,"banner":"/media/anime-slides/${"f".repeat(64)}.jpg","genres":["x"," ",1]""")), media)
        assertEquals("https://img.standin.test/u.jpg", card.cover)
        // The zero root_category_id falls back to category_id 7.
        assertEquals(7, card.rootCategoryId)
        // Of the genres only the non-blank string is kept; the blank string and the number 1 are
        // dropped.
        assertEquals(listOf("x"), card.genres)
        assertEquals(5L, card.slideId)
        // The slide hash is the 64-character name taken from the anime-slides banner path, without
        // its .jpg ending.
        assertEquals("f".repeat(64), card.slideImageHash)
        // A zero slide_id, with a banner lacking the .jpg ending, yields neither a slide id nor a
        // hash.
        val noSlide = AnimeJsonParser.parseMediaItem(JSONObject(item(a, ""","slide_id":0,"banner":"/media/anime-slides/${"f".repeat(64)}"""")), media)
        assertNull(noSlide.slideId)
        assertNull(noSlide.slideImageHash)
    }

    @Test
    fun cataloguePageCarriesHasMore() {
        val page = AnimeJsonParser.parsePagedItems(JSONObject("""{"items":[${item(a)},${item(b)}],"has_more":true}"""), media)
        assertEquals(listOf(a, b), page.items.map { (it as AnimeCard).id })
        assertTrue(page.hasMore)
        // A page without has_more reads it as false.
        assertEquals(false, AnimeJsonParser.parsePagedItems(JSONObject("""{"items":[]}"""), media).hasMore)
    }

    @Test
    fun categoryFiltersAreFoundUnderAKeyWithSpaces() {
        // The category key " tv " is trimmed to tv, and the genre " Action " to Action.
        val filters = AnimeJsonParser.parseFilters(JSONObject("""{"by_category":{" tv ":{"genres":[" Action "],"years":[2024]}}}"""))
        val tv = filters.byCategory["tv"] as AnimeCategoryFilterOptions
        assertEquals(listOf("Action"), tv.genres)
        assertEquals(listOf(2024), tv.years)
    }

    @Test
    fun titleDetailReadsEpisodesLinesProgressAndCounts() {
        // The lines include a blank name, a repeated id, and an id with a space, to show how each
        // is handled.
        val json = JSONObject(item(a, ""","summary":"S","favorite":true,"episode_group_size":45,
            "episodes":[{"id":"$b","number":1,"title":"E1","lines":[{"id":"line-1","name":" "},{"id":"line-1","name":"dup"},
              {"id":"bad line","name":"x"},{"id":"l2","name":"Two"}]}],
            "progress":{"episode_id":"$b","position_ms":-5,"updated_at_ms":9},
            "favorite_count":-3,"comment_count":4,"review_count":0,"tags":[" a ",""],"total_episodes":-1"""))
        val title = AnimeJsonParser.parseSeriesDetail(json, media)
        val episode = title.episodes.single() as AnimeEpisode
        // The repeat of line-1 is dropped, its blank name falls back to the id, and the id
        // containing a space is rejected.
        assertEquals(listOf(PlaybackLine("line-1", "line-1"), PlaybackLine("l2", "Two")), episode.lines)
        assertEquals(b to 0L, title.progress.episodeId to title.progress.positionMs)
        // The group size of 45 is kept, the negative favorite count and total episodes become 0,
        // and the tags keep only the trimmed non-empty entry.
        assertEquals(listOf(45, 0L, 4L, 0L, listOf("a"), 0), listOf(title.episodeGroupSize, title.favoriteCount, title.commentCount, title.reviewCount, title.tags, title.totalEpisodes))
        assertTrue(title.favorite)

        // Without progress the episode id is empty and the position is 0; a group size of 150 is
        // replaced by 30.
        val bare = AnimeJsonParser.parseSeriesDetail(JSONObject(item(a, ""","episode_group_size":150""")), media)
        assertEquals("" to 0L, bare.progress.episodeId to bare.progress.positionMs)
        assertEquals(30, bare.episodeGroupSize)
        // A review count that was never sent stays null, unlike the 0 sent above.
        assertNull(bare.reviewCount)
        // A group size written as 25.0 also gives the default of 30.
        assertEquals(30, AnimeJsonParser.parseEpisodeGroupSize(JSONObject("""{"episode_group_size":25.0}""")))
    }

    @Test
    fun urlIdAndLimitRules() {
        // Blank and empty parameters are left out, spaces are encoded as %20, and the remaining
        // parameters keep their order.
        assertEquals("/api/x?q=a%20b&page=2", AnimeJsonParser.buildUrl("/api/x", "q" to "a b", "after" to " ", "page" to "2"))
        assertEquals("/api/x", AnimeJsonParser.buildUrl("/api/x", "q" to ""))
        // Limits from 1 to 1000 are accepted and returned as strings; 0 and 1001 throw.
        assertEquals(listOf("1", "1000"), listOf(AnimeJsonParser.ensureLimit(1), AnimeJsonParser.ensureLimit(1000)))
        for (bad in listOf(0, 1001)) assertThrows(IllegalArgumentException::class.java) { AnimeJsonParser.ensureLimit(bad) }
        assertEquals(a, AnimeJsonParser.ensureId(a))
        // An uppercase id, a 31-character id and a 33-character id are all refused.
        for (bad in listOf("A".repeat(32), "a".repeat(31), "x$a")) assertThrows(IllegalArgumentException::class.java) { AnimeJsonParser.ensureId(bad) }
    }

    @Test
    fun retryPolicyTakesOnlyInRangeWholeValues() {
        // Whenever either value is out of range or not whole, the whole fallback is returned, not
        // just the bad field.
        val fallback = PlaybackRetryPolicy(3, 60)
        // 20 retries with a 5-second cooldown is accepted as sent.
        assertEquals(PlaybackRetryPolicy(20, 5), AnimeJsonParser.parseRetryPolicy(JSONObject("""{"max_retries":20,"cooldown_seconds":5}"""), fallback))
        // 21 retries together with a 4-second cooldown is refused.
        assertEquals(fallback, AnimeJsonParser.parseRetryPolicy(JSONObject("""{"max_retries":21,"cooldown_seconds":4}"""), fallback))
        // 2.5 is not a whole number and 3601 is above the cooldown range.
        assertEquals(fallback, AnimeJsonParser.parseRetryPolicy(JSONObject("""{"max_retries":2.5,"cooldown_seconds":3601}"""), fallback))
        // 1.0 counts as the whole number 1; the missing cooldown takes the fallback's 60.
        assertEquals(PlaybackRetryPolicy(1, 60), AnimeJsonParser.parseRetryPolicy(JSONObject("""{"max_retries":1.0}"""), fallback))
        assertEquals(fallback, AnimeJsonParser.parseRetryPolicy(null, fallback))
        assertEquals(PlaybackRetryPolicy(3, 60), PlaybackRetryPolicy.DEFAULT)
    }

    /**
     * Builds a BusinessException with the given status, retry-after, code, cooldown, maximum,
     * attempts used, cooldown-until time and retry-after-present flag.
     */
    private fun business(status: Int, retryAfter: Long, code: String, cooldown: Int = 0, max: Int = 0, used: Int = 0, until: Long = 0, present: Boolean = false) =
        BusinessException(status, retryAfter, code, "m", cooldown, max, used, until, present)

    @Test
    fun retryDirectiveComesFromTheCauseChain() {
        val now = 1_000L
        // Cooldown code: a zero retry-after falls back to the cooldown seconds, values are clamped.
        val cooldown = AnimeJsonParser.extractRetryDirective(RuntimeException(business(409, 0, "playback_retry_cooldown", 9000, 50, -2)), now)!!
        // The zero retry-after falls back to the 9000-second cooldown, both are clamped to 3600,
        // the maximum of 50 drops to 20, and -2 attempts becomes 0.
        assertEquals(listOf(3600, 3600, 20, 0), listOf(cooldown.retryAfterSeconds, cooldown.cooldownSeconds, cooldown.maxRetries, cooldown.attemptsUsed))
        assertTrue(cooldown.cooldownRejected)
        // A 429 ignores a retry-after that was not sent, and uses the time left to cooldownUntil.
        assertEquals(10, AnimeJsonParser.extractRetryDirective(business(429, 30, "busy", until = 1_010), now)!!.retryAfterSeconds)
        assertEquals(30, AnimeJsonParser.extractRetryDirective(business(429, 30, "busy", present = true), now)!!.retryAfterSeconds)
        // A 503 takes the 30-second retry-after without the present flag.
        assertEquals(30, AnimeJsonParser.extractRetryDirective(business(503, 30, "busy"), now)!!.retryAfterSeconds)
        // An empty business error is passed over for a deeper service error with a delay.
        val deeper = AnimeJsonParser.extractRetryDirective(business(500, 0, "x").apply { initCause(ServiceException(503, 7, true)) }, now)
        assertEquals(RetryDirective(503, null, null, 7, 0, 0, 0, 0), deeper)
        // A service error with a zero delay yields no directive.
        assertNull(AnimeJsonParser.extractRetryDirective(ServiceException(503, 0, true), now))
        assertNull(AnimeJsonParser.extractRetryDirective(null, now))
    }

    /**
     * The main stream URL; a variant matching it decides the top-level quality.
     */
    private val url = "https://v.standin.test/a.m3u8"
    /**
     * The response is fetched at 10:00 and expires at 10:05, which gives a lifetime of 300000 ms.
     */
    private fun play(variants: String, extra: String = ""): JSONObject = JSONObject("""{"url":"$url","media_type":"hls",
        "fetched_at":"2030-01-01T10:00:00Z","expires_at":"2030-01-01T10:05:00Z"$extra${if (variants.isEmpty()) "" else ""","variants":[$variants]"""}}""")
    private fun variant(u: String, extra: String = "") = """{"url":"$u","media_type":"hls","title":" HD "$extra}"""

    @Test
    fun playResponseIsRebasedOnTheLocalClockAndVariantsRenumbered() {
        val now = 1_000_000_000_000L
        val other = "https://v.standin.test/b.m3u8"
        val locked = """{"vip_required":true,"title":"4K"}"""
        val parsed = AnimeJsonParser.parseVariantsResponse(play("${variant(other)},${variant(other)},${variant(url)},$locked"), now)
        // The expiry is rebased onto the local clock: now plus the 300000 ms lifetime, not the
        // server's own timestamp.
        assertEquals(app.session.IsoDateTime.formatIso8601(now + 300_000L), parsed.getString("expires_at"))
        val variants = parsed.getJSONArray("variants")
        // The repeated variant URL is dropped, and the survivors are numbered 1, 2, 3; the
        // VIP-locked variant stays last with an empty url.
        assertEquals(listOf(1 to other, 2 to url, 3 to ""), (0 until variants.length()).map { variants.getJSONObject(it).let { v -> v.getInt("quality") to v.getString("url") } })
        assertEquals("HD", variants.getJSONObject(0).getString("title"))
        // The locked variant was sent without a media_type but still comes out with hls.
        assertEquals("hls", variants.getJSONObject(2).getString("media_type"))
        // The top-level quality is 2, the number of the variant whose url equals the main url.
        assertEquals(2, parsed.getInt("quality"))

        // Refused: a variant list without the main url, a plain-http variant, a VIP variant that
        // carries a url, a backup_url with no variants, a response with no times, an expiry long
        // past, and a fetched_at later than expires_at.
        val refused = listOf(play(variant(other)), play(variant("http://v.standin.test/c.m3u8")), play("""{"vip_required":true,"url":"$other"}"""),
            play("", ""","backup_url":"$other""""), JSONObject("""{"url":"$url","media_type":"hls"}"""),
            JSONObject("""{"url":"$url","media_type":"hls","expires_at":"2001-01-01T00:00:00Z"}"""),
            play("", ""","fetched_at":"2030-01-01T10:06:00Z""""))
        for (response in refused) assertThrows(InvalidResponseException::class.java) { AnimeJsonParser.parseVariantsResponse(response, now) }
    }
}
