package com.eldetor.tv

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.eldetor.tv.TvLauncher.Companion.Focused
import com.eldetor.tv.TvLauncher.Companion.Shown
import stubs.server.StandInServer

/**
 * The browse jobs from the start: home and content types, schedule and rankings, catalogue,
 * search, library and title detail, each with the remote's keys against the stand-in. Each key
 * waits for the focus or screen that it acts on; at the start, the home gives 首页 the focus.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class BrowseJobsTest {
    private fun job(block: Job.() -> Unit) = TvLauncher.withApp { server, activity -> Job(server, activity).block() }

    private class Job(val server: StandInServer, val activity: Activity) {
        val anime = server.api.anime.map { it["title"] as String }
        fun titles(channel: String) = server.api.drama.filter { it["channel"] == channel }.map { it["title"] as String }
        fun keys(vararg steps: Any) = TvLauncher.keys(activity, server, steps.toList())
        val anyAnime get() = Focused(*anime.toTypedArray())
        fun until(done: (List<String>) -> Boolean) = TvLauncher.await(activity, done = done).also { assertTrue(it.toString(), done(it)) }
    }

    @Test
    fun homeShowsTheChannelsTitlesAndPagesOn() = job {
        until { texts -> texts.any { it in anime } }
        keys(Focused("首页"), "DPAD_RIGHT", Focused("▶ 立即播放"), "DPAD_UP", Focused("国产剧"), "DPAD_CENTER")
        until { texts -> titles("mainland").any { it in texts } && texts.none { it in anime } }
        // Down from the featured card's actions onto its quick picks (they show no text, so no focus is awaited), into
        // 热门推荐 and on to 更多精彩, the last row, which asks for and holds the third page of the anime feed (6 a page).
        keys("DPAD_LEFT", Focused("动漫"), "DPAD_CENTER", Shown { texts -> texts.any { it in anime } },
            "DPAD_DOWN", Focused("▶ 立即播放"), "DPAD_DOWN", "DPAD_DOWN", anyAnime, "DPAD_DOWN")
        until { texts -> "动漫 · 更多精彩" in texts && texts.count { it in anime } >= 6 }
    }

    @Test
    fun scheduleAndRankingsShowTheStandInsTitles() = job {
        keys(Focused("首页"), "DPAD_DOWN")
        until { texts -> "新番时间表" in texts && texts.count { it in anime } >= 6 }
        keys("DPAD_RIGHT", anyAnime, "DPAD_UP", Focused("动漫"), "DPAD_RIGHT", Focused("国产剧"), "DPAD_CENTER")
        val ranked = server.api.drama.filter { it["channel"] == "mainland" }.sortedByDescending { (it["score_votes"] as Number).toLong() }.map { it["title"] as String }
        val texts = until { "国产剧排行榜" in it && ranked.all { t -> t in it } }
        assertEquals(ranked, texts.filter { it in ranked })
    }

    @Test
    fun catalogueFiltersAndLoadsMore() = job {
        keys(Focused("首页"), "DPAD_DOWN", Focused("时间表"), "DPAD_DOWN")
        until { texts -> "TV Series" in texts && texts.count { it in anime } >= 6 }
        // Down through the filter rows into the grid, then onto its last row: the next page is appended.
        keys("DPAD_RIGHT", Focused("TV Series"), "DPAD_DOWN", Focused("全部"), "DPAD_DOWN", Focused("全部"), "DPAD_DOWN", Focused("最新"),
            "DPAD_DOWN", anyAnime, "DPAD_DOWN", anyAnime, "DPAD_DOWN")
        until { "Clockwork Maids" in it }
        keys("BACK", Focused("首页"), "DPAD_DOWN", Focused("时间表"), "DPAD_DOWN", Focused("片库"), Shown { "TV Series" in it },
            "DPAD_RIGHT", Focused("TV Series"), "DPAD_RIGHT", Focused("Movies"), "DPAD_CENTER")
        val movies = server.api.anime.filter { (it["category_id"] as Number).toInt() == 2 }.map { it["title"] as String }
        until { texts -> movies.all { it in texts } && texts.count { it in anime } == movies.size }
        keys("DPAD_DOWN", Focused("Adventure"), "DPAD_RIGHT", Focused("Comedy"), "DPAD_CENTER")
        until { "没有符合条件的内容" in it }
    }

    @Test
    fun searchFindsAnimeAndDramasAndKeepsTheWord() = job {
        keys(Focused("首页"), "DPAD_DOWN", Focused("时间表"), "DPAD_DOWN", Focused("片库"), "DPAD_DOWN", Focused("搜索"), Shown { "搜索片名" in it },
            "DPAD_RIGHT", Focused("搜索片名"), "DPAD_RIGHT", Focused("搜索"), "DPAD_CENTER")
        // An empty query keeps the prompt: nothing is searched, so nothing enters the history.
        val empty = until { "输入片名开始搜索" in it }
        assertTrue("清除历史" !in empty)
        keys("DPAD_LEFT", Focused("搜索片名"), "TEXT:Harbor", "DPAD_RIGHT", Focused("搜索"), "DPAD_CENTER")
        until { texts -> "Harbor Cats" in texts && "清除历史" in texts && texts.count { it == "Harbor" } == 2 }
        keys("DPAD_UP", Focused("海外剧"), "DPAD_LEFT", Focused("国产剧"), "DPAD_CENTER", Shown { "排行榜" in it && "输入片名开始搜索" in it },
            "DPAD_DOWN", Focused("搜索片名"), "TEXT:Tea", "DPAD_RIGHT", Focused("搜索"), "DPAD_CENTER")
        until { texts -> "The Tea House Case" in texts && texts.none { it in anime } }
    }

    @Test
    fun libraryAsksAGuestToLogInAndShowsTheAccountsTitles() = job {
        keys(Focused("首页"), "DPAD_DOWN", Focused("时间表"), "DPAD_DOWN", Focused("片库"), "DPAD_DOWN", Focused("搜索"), "DPAD_DOWN")
        until { "登录后查看片库" in it }
        keys("DPAD_UP", Focused("搜索"), "DPAD_UP", Focused("片库"), "DPAD_UP", Focused("时间表"), "DPAD_UP", *TvLauncher.login.toTypedArray())
        until { "Stand-in Viewer" in it }
        // Follow the featured title in its detail, then find it under favourites, and the liked title under likes.
        keys(Focused("Stand-in Viewer"), "DPAD_DOWN", Focused("首页"), "DPAD_RIGHT")
        val featured = until { texts -> texts.any { it in anime } }.first { it in anime }
        keys(Focused("▶ 立即播放"), "DPAD_RIGHT", Focused("☆ 追番收藏"), "DPAD_RIGHT", Focused("选集与简介"), "DPAD_CENTER")
        until { "正序 ↑" in it }
        keys(Focused("☆ 追番收藏"), "DPAD_CENTER")
        until { "★ 已追番" in it }
        keys("BACK", Focused("Stand-in Viewer"), "DPAD_DOWN", Focused("首页"), "DPAD_DOWN", Focused("时间表"), "DPAD_DOWN", Focused("片库"),
            "DPAD_DOWN", Focused("搜索"), "DPAD_DOWN")
        until { "观看历史" in it }
        keys(Focused("我的"), "DPAD_RIGHT", Focused("观看历史"), "DPAD_RIGHT", Focused("我的收藏"), "DPAD_CENTER")
        until { featured in it }
        keys("DPAD_RIGHT", Focused("我的点赞"), "DPAD_CENTER")
        until { texts -> "Harbor Cats" in texts && (featured == "Harbor Cats" || featured !in texts) }
    }

    @Test
    fun titleDetailListsEachEpisodeOnceSortsAndKeepsTheFollow() = job {
        until { texts -> texts.any { it in anime } }
        keys(*TvLauncher.login.toTypedArray())
        until { "Stand-in Viewer" in it }
        keys(Focused("Stand-in Viewer"), "DPAD_DOWN", Focused("首页"), "DPAD_RIGHT", Focused("▶ 立即播放"), "DPAD_UP", Focused("国产剧"), "DPAD_CENTER")
        val title = until { texts -> titles("mainland").any { it in texts } && texts.none { it in anime } }.first { it in titles("mainland") }
        val count = (server.api.drama.first { it["title"] == title }["episodes"] as Number).toInt()
        // The group tab ("1 - n 集") is followed by each episode once.
        keys("DPAD_DOWN", Focused("▶ 立即播放"), "DPAD_RIGHT", Focused("☆ 追番收藏"), "DPAD_RIGHT", Focused("选集与简介"), "DPAD_CENTER")
        until { texts -> "正序 ↑" in texts && texts.takeLast(count + 1) == listOf("1 - $count 集") + (1..count).map { it.toString() } }
        keys(Focused("☆ 追番收藏"), "DPAD_CENTER")
        until { "★ 已追番" in it }
        keys("DPAD_DOWN", Focused("正序 ↑"), "DPAD_CENTER")
        until { texts -> "倒序 ↓" in texts && texts.takeLast(count) == (count downTo 1).map { it.toString() } }
        // Closed and opened again, the overlay keeps the follow.
        keys("BACK", Focused("Stand-in Viewer"), "DPAD_DOWN", Focused("首页"), "DPAD_RIGHT", Focused("▶ 立即播放"), "DPAD_RIGHT", Focused("☆ 追番收藏"),
            "DPAD_RIGHT", Focused("选集与简介"), "DPAD_CENTER")
        until { texts -> "正序 ↑" in texts && "★ 已追番" in texts }
    }
}
