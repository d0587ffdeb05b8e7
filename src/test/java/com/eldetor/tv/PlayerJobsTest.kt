package com.eldetor.tv

import android.app.Activity
import app.tv.DanmakuArea
import app.tv.SettingsRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.codec.DeviceAudioTrack
import stubs.server.Api
import stubs.server.StandInServer
import com.eldetor.tv.TvLauncher.Companion.Focused
import com.eldetor.tv.TvLauncher.Companion.Shown

/**
 * The player's jobs from the start: QR login, a title of 片库 (the catalogue, newest first, six a row:
 * Deep Signal, Sky Post, Quiet Robot, Iron Orchard, ...; Snow Radio, Paper Lanterns, Tin Knights,
 * Glass Garden, Harbor Cats, Northern Star), its detail, an episode; then
 * the player's keys and panels. The app process goes on from one test to the next, as a device's
 * would, so each job plays a title of its own.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [DeviceAudioTrack::class], instrumentedPackages = ["androidx.media3"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PlayerJobsTest {
    private val login = TvLauncher.login + Focused("Stand-in Viewer")
    /** 片库 with its filters (down to the years) and its grid under them. */
    private val catalogueShown = Shown { "2022" in it && it.lastIndexOf("Northern Star: The Film") > it.indexOf("2022") }
    private val catalogue = listOf("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", catalogueShown, "DPAD_RIGHT", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN")
    private val episodeOne = listOf("DPAD_CENTER", "WAIT:1000", Shown { "正序 ↑" in it }, "DPAD_DOWN", "DPAD_LEFT", "DPAD_DOWN", "DPAD_CENTER")
    private fun title(row: Int, column: Int) = login + catalogue + List(row) { "DPAD_DOWN" } + right(column) + episodeOne
    private fun right(n: Int) = List(n) { "DPAD_RIGHT" }

    private lateinit var api: Api

    private fun run(before: (StandInServer) -> Unit = {}, body: (Activity, (List<Any>) -> Unit) -> Unit) =
        TvLauncher.withApp(before = { api = it.api; before(it) }) { server, activity ->
            TvLauncher.await(activity) { "游客模式" in it }
            body(activity) { keys -> TvLauncher.keys(activity, server, keys) }
        }

    private fun await(activity: Activity, done: (List<String>) -> Boolean) = TvLauncher.shown(activity, done)

    /** The control row's first entry, play or pause, where the row's focus starts. */
    private val playFocused = Focused("暂停", "播放")

    /** The playing position the controls show, in seconds. */
    private fun position(texts: List<String>): Int =
        texts.firstNotNullOf { Regex("^(\\d+):(\\d\\d) / 0:30$").find(it) }.groupValues.let { it[1].toInt() * 60 + it[2].toInt() }

    /** BACK until [done]: the player's first BACK after a key in the control row can go to the app's back handling. */
    private fun back(activity: Activity, keys: (List<Any>) -> Unit, done: (List<String>) -> Boolean): List<String> {
        repeat(5) { if (!done(TvLauncher.texts(TvLauncher.windowRoots(activity)))) keys(listOf("BACK")) }
        return await(activity, done)
    }

    /** Playing: the controls offer 暂停 (pause). */
    private fun playing(activity: Activity, keys: (List<Any>) -> Unit): Boolean =
        (1..4).any { "暂停" in controls(activity, keys) || false.also { keys(listOf("WAIT:1000")) } }

    private fun controls(activity: Activity, keys: (List<Any>) -> Unit): List<String> {
        keys(listOf("DPAD_UP"))
        return await(activity) { "退出播放" in it }
    }

    @Test
    fun job1PlayAnEpisode() = run() { activity, keys ->
        keys(title(0, 2))
        await(activity) { "Quiet Robot · 第 1 集" in it }
        // Under way: the player holds the focus and its first danmaku (at 0.5 s) shows.
        await(activity) { "here we go" in it }
        val first = position(controls(activity, keys))
        keys(listOf("WAIT:1500"))
        assertTrue(position(controls(activity, keys)) > first)
        keys(listOf("MEDIA_PLAY_PAUSE"))
        val paused = position(await(activity) { "播放" in it })
        keys(listOf("WAIT:1000"))
        back(activity, keys) { "退出播放" !in it }
        keys(listOf("DPAD_RIGHT"))
        assertEquals(paused + 5, position(controls(activity, keys)))
        back(activity, keys) { "退出播放" !in it }
        keys(listOf("DPAD_DOWN"))
        await(activity) { "共 2 集 · 按返回键收起" in it }
        back(activity, keys) { "共 2 集 · 按返回键收起" !in it }
        keys(listOf("DPAD_UP", playFocused, "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER"))
        await(activity) { it.containsAll(listOf("清晰度", "线路", "Line 2", "倍速")) }
        back(activity, keys) { "清晰度" !in it }
    }

    @Test
    fun job2DanmakuShowAndTheirSettingsAreKept() = run() { activity, keys ->
        keys(title(1, 4))
        await(activity) { "here we go" in it }
        await(activity) { "end already?" in it }
        controls(activity, keys)
        keys(listOf(playFocused) + right(6) + "DPAD_CENTER")
        await(activity) { "显示区域" in it }
        keys(listOf("DPAD_CENTER"))
        TvLauncher.await(activity) { SettingsRepository(activity).loadSettings().danmaku.area == DanmakuArea.QUARTER }
        assertEquals(DanmakuArea.QUARTER, SettingsRepository(activity).loadSettings().danmaku.area)
        back(activity, keys) { "显示区域" !in it }
    }

    @Test
    fun job3CommentsWithRepliesInTheirSortAndReviews() = run() { activity, keys ->
        keys(title(1, 1))
        await(activity) { "here we go" in it }
        // 评论/影评 is the control row's eighth entry (from the first, where the row's focus starts).
        repeat(2) {
            if ("Episode 3 made me cry." !in TvLauncher.texts(TvLauncher.windowRoots(activity))) {
                controls(activity, keys)
                keys(listOf(playFocused, "DPAD_LEFT", "DPAD_LEFT") + right(7) + "DPAD_CENTER")
                TvLauncher.await(activity, 8000) { "Episode 3 made me cry." in it }
            }
        }
        val hot = await(activity) { "Episode 3 made me cry." in it }
        assertTrue(hot.indexOf("Waiting for a second season.") < hot.indexOf("Episode 3 made me cry."))
        // Replies that fail to load come on the next expand (the second CENTER collapses, the third expands).
        api.injectFailure("/api/v1/anime/interactions/comment", Api.Failure(404, "not_found", "no such title", 0), 1)
        keys(listOf("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER", "WAIT:1500"))
        assertTrue("Agreed, the music too." !in TvLauncher.texts(TvLauncher.windowRoots(activity)))
        keys(listOf("DPAD_CENTER", "DPAD_CENTER"))
        await(activity) { "Agreed, the music too." in it }
        keys(listOf("DPAD_UP", "DPAD_UP", "DPAD_CENTER"))
        await(activity) { it.indexOf("Episode 3 made me cry.") in 0 until it.indexOf("Waiting for a second season.") }
        keys(listOf("DPAD_LEFT", "DPAD_LEFT", "DPAD_CENTER"))
        await(activity) { it.containsAll(listOf("Gentle and bright", "Slow start")) }
    }

    @Test
    fun job4RateLimitWaitRetryAndLineFallback() = run(before = { server ->
        server.api.injectFailure("/api/v1/anime/episodes/", Api.Failure(429, "tv_play_rate_limited", "", 30), 1)
        server.api.injectFailure("/media/sample.mp4", Api.Failure(503, "media_down", "", 0), 4)
    }) { activity, keys ->
        keys(title(0, 3))
        await(activity) { "观看请求过于频繁" in it && "当前操作过于频繁，请在 30 秒后重试" in it }
        keys(listOf("DPAD_CENTER"))
        await(activity) { "播放连接波动，正在自动重连..." in it }
        assertTrue(playing(activity, keys))
    }

    @Test
    fun job5LeavingSavesThePositionAndTheTitleResumesThere() = run() { activity, keys ->
        keys(title(1, 5) + "WAIT:3000")
        val left = position(controls(activity, keys))
        back(activity, keys) { "最新" in it }
        // Back in 片库, the focus is on its first filter again.
        keys(listOf(catalogueShown, Focused("TV Series"), "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN") + right(5) + episodeOne)
        await(activity) { "Northern Star: The Film · 第 1 集" in it }
        assertTrue(position(controls(activity, keys)) >= left)
    }

    @Test
    fun job6NextEpisodeStartsWithAutoPlayOnly() = run() { activity, keys ->
        val toTheEnd = listOf("WAIT:1000", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT")
        keys(title(0, 2) + toTheEnd)
        await(activity) { "正在播放第 2 集" in it }
        // Auto-play off in 设置, then the same episode to its end.
        back(activity, keys) { "最新" in it }
        keys(listOf(Focused("TV Series"), "BACK", Focused("首页"), "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN",
            Shown { "自动连播" in it }, "DPAD_RIGHT", "DPAD_DOWN", "DPAD_CENTER", "BACK") + catalogue.drop(1) + right(2) + episodeOne + toTheEnd)
        await(activity) { controls(activity, keys).let { "播放" in it && position(it) >= 30 } }
        keys(listOf("WAIT:2000"))
        assertTrue(controls(activity, keys).let { "Quiet Robot · 第 1 集" in it && "正在播放第 2 集" !in it })
    }

    @Test
    fun job7ADramaEpisodePlaysWithItsLines() = run() { activity, keys ->
        // 国产剧 in 片库: River Town, episode 1.
        keys(login + catalogue.take(5) + listOf("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER", "WAIT:1500", Shown { "全部标签" in it && "River Town" in it }, "DPAD_DOWN", "DPAD_DOWN") + episodeOne)
        assertTrue(playing(activity, keys))
        back(activity, keys) { "退出播放" !in it }
        keys(listOf("DPAD_UP", playFocused, "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_CENTER"))
        await(activity) { it.containsAll(listOf("线路", "Line 1", "Line 2")) }
        keys(listOf("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER"))
        await(activity) { "已切换至 Line 2" in it }
        assertTrue(playing(activity, keys))
    }
}
