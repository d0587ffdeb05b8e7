package app.tv

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateStateReducerTest {
    private val reducer = UpdateStateReducer.INSTANCE
    private val idle = ForceUpdateUiState(null, UpdateStage.Idle.INSTANCE, false, 0)

    private fun evaluation(vararg extra: Pair<String, Any>) = UpdateEvaluator.INSTANCE.evaluate(TvManifest.Companion().fromJson(JSONObject(
        """{"version_code":12,"min_version_code":12,"download_url":"https://dl.example/tv.apk","sha256":"${"ab".repeat(32)}",
           "size_bytes":2048,"download_page_url":"https://page.example/tv"}""").apply { extra.forEach { (k, v) -> put(k, v) } }), 11, false)

    @Test
    fun evaluationsGoIdleFailToThePageOrStartADownload() {
        val optional = reducer.onEvaluated(idle, evaluation("min_version_code" to 0))
        assertSame(UpdateStage.Idle.INSTANCE, optional.stage)
        assertFalse(optional.autoTriggered)

        val noPackage = reducer.onEvaluated(idle, evaluation("download_url" to "http://dl.example/tv.apk"))
        assertEquals("https://page.example/tv", (noPackage.stage as UpdateStage.Failed).fallbackUrl)
        assertTrue(noPackage.autoTriggered)
        assertEquals(0, noPackage.attemptCount)

        val started = reducer.onEvaluated(idle, evaluation())
        assertEquals(UpdateStage.Downloading(0, 2048, 0, 0), started.stage)
        assertEquals(1, started.attemptCount)

        // The same package evaluated again keeps the running download; a new digest starts over.
        val progressing = reducer.updateProgress(started, 1024, 2048, 100)
        val again = reducer.onEvaluated(progressing, evaluation())
        assertSame(progressing.stage, again.stage)
        assertEquals(1, again.attemptCount)
        val rebuilt = reducer.onEvaluated(progressing, evaluation("sha256" to "cd".repeat(32)))
        assertEquals(UpdateStage.Downloading(0, 2048, 0, 0), rebuilt.stage)
        assertEquals(2, rebuilt.attemptCount)
    }

    @Test
    fun downloadVerifyInstallAndFailureWithRedownload() {
        val started = reducer.onEvaluated(idle, evaluation())
        assertEquals(UpdateStage.Downloading(512, 2048, 100, 25), reducer.updateProgress(started, 512, 2048, 100).stage)
        assertEquals(UpdateStage.Downloading(2048, 2048, 0, 100), reducer.updateProgress(started, 4096, 2048, -1).stage)
        assertEquals(UpdateStage.Downloading(0, 1, 0, 0), reducer.updateProgress(started, -5, 0, 0).stage)

        val verifying = reducer.startVerifying(started)
        assertSame(UpdateStage.Verifying.INSTANCE, verifying.stage)
        assertEquals(started.evaluation, verifying.evaluation)
        assertEquals(1, verifying.attemptCount)
        assertEquals(UpdateStage.PermissionRequired("/c/tv.apk"), reducer.requestPermission(verifying, "/c/tv.apk").stage)
        assertEquals(UpdateStage.LaunchingInstaller("/c/tv.apk", "安装中"), reducer.onLaunchingInstaller(verifying, "/c/tv.apk", "安装中").stage)

        val failed = reducer.onFailed(verifying, "java.io.IOException: unexpected end of stream")
        val stage = failed.stage as UpdateStage.Failed
        assertFalse(stage.reason.contains("IOException"))
        assertEquals("https://page.example/tv", stage.fallbackUrl)
        assertEquals("校验失败", (reducer.onFailed(idle, "校验失败").stage as UpdateStage.Failed).reason)

        val retried = reducer.startDownload(failed)
        assertEquals(UpdateStage.Downloading(0, 2048, 0, 0), retried.stage)
        assertEquals(2, retried.attemptCount)
        assertTrue(retried.autoTriggered)
        assertSame(idle, reducer.startDownload(idle))
        val noPackage = ForceUpdateUiState(evaluation("download_url" to "http://dl.example/tv.apk"), UpdateStage.Idle.INSTANCE, false, 0)
        assertTrue(reducer.startDownload(noPackage).stage is UpdateStage.Failed)
    }

    @Test
    fun speedsAndSizesAreShownInBinaryUnits() {
        assertFalse(reducer.formatSpeed(0).endsWith("/s"))
        assertEquals("500 B/s", reducer.formatSpeed(500))
        assertEquals("2 KB/s", reducer.formatSpeed(1536))
        assertEquals("1.0 MB/s", reducer.formatSpeed(1048576))
        assertEquals("0 B", reducer.formatBytes(-1))
        assertEquals("1.5 MB", reducer.formatBytes(1572864))
    }
}
