/*
 * Each job drives the app through TvLauncher against a StandInServer as a list of steps. A step is
 * a key name, a Focused or Shown wait, or a command string such as WAIT, AWAY, RESTART, QR:cancel
 * or ALLOW_INSTALLS. Between steps the tests read or set the server's state: its pending QR codes,
 * its recorded analytics calls and its injected failures. They also read the installs that
 * TvLauncher records. The DeviceArchiveSigner shadow is installed for every test in the class.
 */
package com.eldetor.tv

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import app.anime.AnimeRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.packages.DeviceArchiveSigner
import com.eldetor.tv.TvLauncher.Companion.Focused
import com.eldetor.tv.TvLauncher.Companion.Shown
import stubs.server.Api
import stubs.server.StandInServer

/**
 * Account, settings, update, gate screens, analytics and exit, each from the app's own start with keys,
 * each key waiting for the focus or screen that it acts on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [DeviceArchiveSigner::class])
class AccountJobsTest {
    /**
     * The start wait accepts either the guest card or the 重新核验 button of a gate screen, so jobs
     * that begin on a gate screen still run.
     */
    private fun run(vararg properties: Pair<String, String>, before: (StandInServer) -> Unit = {}, job: (StandInServer, Activity) -> Unit) =
        TvLauncher.withApp(*properties, before = before) { server, activity ->
            TvLauncher.await(activity) { "游客模式" in it || "重新核验" in it }
            job(server, activity)
        }

    private fun keys(activity: Activity, server: StandInServer, vararg steps: Any) = TvLauncher.keys(activity, server, steps.toList())

    /** From the home, QR login (the phone confirms), then the profile card holds the focus. */
    private val login = (TvLauncher.login + Focused("Stand-in Viewer")).toTypedArray()

    /**
     * Checks the text in the list that await returns, so the assertion decides the outcome.
     */
    private fun shows(activity: Activity, text: String) = text in TvLauncher.await(activity) { text in it }

    @Test
    fun qrLoginRefreshesCancelsDismissesAndSignsIn() = run { server, activity ->
        keys(activity, server, Focused("首页"), "DPAD_UP", Focused("游客模式"), "DPAD_CENTER")
        assertTrue(shows(activity, "刷新二维码"))
        keys(activity, server, Focused("刷新二维码"), "DPAD_CENTER")
        assertEquals("刷新二维码 gives a new code", 2, server.api.pendingQr().size)
        // The QR:cancel step has the phone side cancel the pending code.
        keys(activity, server, "QR:cancel")
        assertTrue(shows(activity, "已在手机端取消登录，可刷新二维码重新扫码"))
        keys(activity, server, Focused("刷新二维码"), "DPAD_CENTER")
        assertTrue(shows(activity, "等待扫码 · 剩余 180 秒"))
        keys(activity, server, "DPAD_RIGHT", Focused("暂不登录"), "DPAD_CENTER")
        assertTrue("暂不登录 closes the screen", "刷新二维码" !in TvLauncher.await(activity) { "刷新二维码" !in it })
        // The QR screen's buttons left with it: the first key gives the sidebar's first tab the focus again.
        keys(activity, server, "DPAD_DOWN", *TvLauncher.login.toTypedArray())
        assertTrue(shows(activity, "Stand-in Viewer"))
    }

    @Test
    fun qrLoginThatConfirmsAsTheScreenPausesSignsInOnItsReturn() = run { server, activity ->
        keys(activity, server, Focused("首页"), "DPAD_UP", Focused("游客模式"), "DPAD_CENTER", "WAIT:1000", TvLauncher.qrShown)
        // Each pending code's id is the text before its first space, and each id is scanned and
        // then confirmed.
        server.api.pendingQr().map { it.substringBefore(' ') }.forEach { id -> listOf("scan", "confirm").forEach { server.api.qrAction(id, it) } }
        // The screen pauses in the half second that it shows the success before it reports it.
        keys(activity, server, Shown { "✓ 登录成功" in it }, "AWAY:1500")
        assertTrue(shows(activity, "Stand-in Viewer"))
    }

    @Test
    fun accountShowsTheProfileAndDevicesAndLogsOut() = run { server, activity ->
        keys(activity, server, *login, "DPAD_DOWN", Focused("首页"), "DPAD_UP", Focused("Stand-in Viewer"), "DPAD_CENTER")
        val texts = TvLauncher.await(activity) { "Pixel Phone · android" in it }
        // The texts are printed when any of the four profile and device lines is missing.
        assertTrue(texts.toString(), listOf("Stand-in Viewer · 普通会员", "当前设备", "Living Room TV · android_tv", "Pixel Phone · android").all { it in texts })
        keys(activity, server, "DPAD_RIGHT", Focused("退出当前账号"), "DPAD_CENTER")
        assertTrue(shows(activity, "当前为游客浏览模式"))
        assertTrue("游客模式" in TvLauncher.await(activity) { "游客模式" in it })
    }

    @Test
    fun settingsAreKeptAcrossARestart() = run { server, activity ->
        keys(activity, server, *login, "DPAD_DOWN", Focused("首页"), "DPAD_UP", Focused("Stand-in Viewer"), "DPAD_CENTER", "WAIT:1000")
        // Auto-play off, then the software decoder.
        keys(activity, server, Shown { "退出当前账号" in it }, "DPAD_RIGHT", Focused("退出当前账号"), "DPAD_DOWN", Focused("关闭"), "DPAD_CENTER",
            "DPAD_DOWN", Focused("强制软解"), "DPAD_CENTER")
        // The RESTART step returns the new activity, which the last assertion then checks.
        val restarted = TvLauncher.step(activity, server, "RESTART")
        // Reads the stored settings straight from the repository, not from the screen.
        val kept = app.tv.SettingsRepository(ApplicationProvider.getApplicationContext()).loadSettings()
        assertTrue(kept.toString(), !kept.isAutoNext && kept.decoderMode == app.tv.DecoderMode.FORCE_SOFTWARE)
        assertTrue(shows(restarted, "Stand-in Viewer"))
    }

    private fun openTheOfferedUpdate(activity: Activity, server: StandInServer) {
        // Walks the whole sidebar down to 我的, and one more DPAD_DOWN reaches 设置, where the update
        // offer for v2 shows.
        keys(activity, server, Focused("首页"), "DPAD_DOWN", Focused("时间表"), "DPAD_DOWN", Focused("片库"), "DPAD_DOWN", Focused("搜索"),
            "DPAD_DOWN", Focused("我的"), "DPAD_DOWN", "WAIT:1000")
        assertTrue(shows(activity, "发现新版本 v2"))
        // From 设置 into its list and down to 强制软解, then right to the update's install button.
        keys(activity, server, Focused("设置"), "DPAD_RIGHT", Focused("手机 App 扫码登录"), "DPAD_DOWN", Focused("关闭"), "DPAD_DOWN", Focused("强制软解"),
            "WAIT:500", "DPAD_RIGHT", Focused("立即下载安装"), "DPAD_CENTER")
    }

    @Test
    fun anOfferedUpdateIsVerifiedAndCommittedToTheInstaller() = run("standin.update.version_code" to "2") { server, activity ->
        openTheOfferedUpdate(activity, server)
        // Downloaded, its size, SHA-256 and signer checked; the install permission is asked first.
        assertTrue(shows(activity, "前往开启安装权限"))
        // ALLOW_INSTALLS grants the install permission after its settings screen is opened.
        keys(activity, server, Focused("前往开启安装权限"), "DPAD_CENTER", "ALLOW_INSTALLS")
        assertTrue(shows(activity, "正在拉起系统安装器，请在电视上确认安装"))
        // Exactly one installer session is committed.
        assertEquals(listOf("session 1 committed"), TvLauncher.installs())
        keys(activity, server, "BACK")
        assertTrue("an optional update closes", "手机扫码备用下载" !in TvLauncher.await(activity) { "手机扫码备用下载" !in it })
    }

    @Test
    fun anUpdateOfAnotherSignerIsRefused() = run("standin.update.version_code" to "2", "tv.signer" to "stubs/keys/ca.pem") { server, activity ->
        openTheOfferedUpdate(activity, server)
        assertTrue(shows(activity, "安装包签名与当前官方版本不一致"))
        assertEquals(emptyList<String>(), TvLauncher.installs())
    }

    @Test
    fun gateScreensComeFromTheServersAnswers() = run(before = { server ->
        listOf(403 to "tv_device_banned", 503 to "tv_service_closed", 403 to "tv_ip_account_limit").forEach { (status, code) ->
            server.api.injectFailure("/api/v1/home", Api.Failure(status, code, "", 0), 1)
        }
    }) { server, activity ->
        assertTrue(shows(activity, "设备访问受限"))
        // 重新核验 / 重新检测服务 ask again: the next answer is the next gate.
        keys(activity, server, Focused("重新核验"), "DPAD_CENTER")
        assertTrue(shows(activity, "TV 端服务暂停通知"))
        keys(activity, server, Focused("重新检测服务"), "DPAD_CENTER")
        assertTrue(shows(activity, "当前网络下短期登录账号过多，请稍后再试或切换家庭网络"))
    }

    @Test
    fun analyticsFollowTheActivitysStartAndStop() = run { server, activity ->
        TvLauncher.await(activity) { server.api.analytics.any { it.startsWith("/api/v1/analytics/heartbeat") } }
        // The loop counts the time in front between its ticks (each 500 ms).
        TvLauncher.step(activity, server, "WAIT:2000")
        TvLauncher.step(activity, server, "RESTART")
        // At least one more heartbeat follows the restart.
        TvLauncher.await(activity) { server.api.analytics.count { it.startsWith("/api/v1/analytics/heartbeat") } >= 2 }
        assertTrue(server.api.analytics.toString(), server.api.analytics.count { it.startsWith("/api/v1/analytics/heartbeat") } >= 2)
        // onStop flushed the intervals counted while the activity was in front.
        assertTrue(server.api.analytics.toString(), server.api.analytics.any { it.startsWith("/api/v1/analytics/sample") && "\"intervals\":[{" in it })
        assertTrue(AnimeRuntime.isForeground)
    }

    @Test
    fun backClosesTheOverlayFirstThenAsksBeforeLeaving() = run { server, activity ->
        TvLauncher.await(activity) { "▶ 立即播放" in it }
        keys(activity, server, Focused("首页"), "DPAD_RIGHT", Focused("▶ 立即播放"), "DPAD_CENTER")
        // DPAD_CENTER on the play button opens an overlay showing 返回, and BACK closes it.
        assertTrue(shows(activity, "返回"))
        keys(activity, server, "BACK")
        assertTrue("返回" !in TvLauncher.await(activity) { "返回" !in it })
        // The profile card has the focus again: with the focus outside the sidebar, BACK would first return it there.
        keys(activity, server, Focused("游客模式"), "BACK")
        assertTrue(shows(activity, "继续观看"))
        keys(activity, server, "BACK")
        assertTrue("继续观看" !in TvLauncher.await(activity) { "继续观看" !in it })
        // The exit prompt is opened once more, and 退出应用 finishes the activity.
        keys(activity, server, Focused("游客模式"), "BACK", Shown { "继续观看" in it }, "DPAD_RIGHT", Focused("退出应用"), "WAIT:300", "DPAD_CENTER")
        assertTrue(activity.isFinishing)
    }
}
