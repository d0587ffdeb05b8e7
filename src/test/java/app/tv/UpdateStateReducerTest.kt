/*
 * UpdateStateReducer maps a ForceUpdateUiState and one update event to the next state. The state
 * holds the evaluation, the stage, an auto-triggered flag and an attempt count. The evaluations
 * are mandatory (installed 11, minimum 12), so the tests walk evaluate, progress, verify,
 * permission, installer launch, failure and retry, checking the count at each step.
 */
package app.tv

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateStateReducerTest {
    private val reducer = UpdateStateReducer.INSTANCE
    /**
     * No evaluation, Idle stage, not auto-triggered, zero attempts.
     */
    private val idle = ForceUpdateUiState(null, UpdateStage.Idle.INSTANCE, false, 0)
    /**
     * A fresh download stage: 0 of 2048 bytes and 0 percent.
     */
    private val fresh = UpdateStage.Downloading(0, 2048, 0, 0)

    private fun evaluation(vararg extra: Pair<String, Any>) = UpdateEvaluator.INSTANCE.evaluate(TvManifest.Companion().fromJson(JSONObject(
        """{"version_code":12,"min_version_code":12,"download_url":"https://dl.example/tv.apk","sha256":"${"ab".repeat(32)}",
           "size_bytes":2048,"download_page_url":"https://page.example/tv"}""").apply { extra.forEach { (k, v) -> put(k, v) } }), 11, false)

    @Test
    fun evaluationsGoIdleFailToThePageOrStartADownload() {
        // Minimum 0 makes the update optional, so nothing starts and the stage stays the shared
        // Idle object.
        assertSame(UpdateStage.Idle.INSTANCE, reducer.onEvaluated(idle, evaluation("min_version_code" to 0)).stage)
        // An http URL can't auto-download, so the stage fails straight to the download page,
        // marked auto-triggered, with no attempt counted.
        val noPackage = reducer.onEvaluated(idle, evaluation("download_url" to "http://dl.example/tv.apk"))
        assertEquals(listOf("https://page.example/tv", true, 0), listOf((noPackage.stage as UpdateStage.Failed).fallbackUrl, noPackage.autoTriggered, noPackage.attemptCount))

        // A package that passes starts a fresh download as attempt 1.
        val started = reducer.onEvaluated(idle, evaluation())
        assertEquals(listOf(fresh, 1), listOf(started.stage, started.attemptCount))
        // The same package evaluated again keeps the running download; a new digest starts over.
        val progressing = reducer.updateProgress(started, 1024, 2048, 100)
        // Re-evaluating the same digest returns the running stage object untouched.
        assertSame(progressing.stage, reducer.onEvaluated(progressing, evaluation()).stage)
        // A new digest restarts the download and counts attempt 2.
        val rebuilt = reducer.onEvaluated(progressing, evaluation("sha256" to "cd".repeat(32)))
        assertEquals(listOf(fresh, 2), listOf(rebuilt.stage, rebuilt.attemptCount))
    }

    @Test
    fun downloadVerifyInstallAndFailureWithRedownload() {
        val started = reducer.onEvaluated(idle, evaluation())
        // 512 of 2048 is 25 percent; 4096 is clamped to 2048 (100 percent), and the negative third
        // value becomes 0.
        assertEquals(UpdateStage.Downloading(512, 2048, 100, 25), reducer.updateProgress(started, 512, 2048, 100).stage)
        assertEquals(UpdateStage.Downloading(2048, 2048, 0, 100), reducer.updateProgress(started, 4096, 2048, -1).stage)

        // Verifying keeps the evaluation and the attempt count.
        val verifying = reducer.startVerifying(started)
        assertEquals(listOf(UpdateStage.Verifying.INSTANCE, started.evaluation, 1), listOf(verifying.stage, verifying.evaluation, verifying.attemptCount))
        assertEquals(UpdateStage.PermissionRequired("/c/tv.apk"), reducer.requestPermission(verifying, "/c/tv.apk").stage)
        assertEquals(UpdateStage.LaunchingInstaller("/c/tv.apk", "安装中"), reducer.onLaunchingInstaller(verifying, "/c/tv.apk", "安装中").stage)

        // The shown reason drops the exception class name, and the fallback is the manifest's
        // download page.
        val failed = reducer.onFailed(verifying, "java.io.IOException: unexpected end of stream")
        assertFalse((failed.stage as UpdateStage.Failed).reason.contains("IOException"))
        assertEquals("https://page.example/tv", (failed.stage as UpdateStage.Failed).fallbackUrl)
        // Retrying from Failed counts attempt 2 and marks it auto-triggered; with no evaluation,
        // as in idle, the same state object comes back.
        val retried = reducer.startDownload(failed)
        assertEquals(listOf(fresh, 2, true), listOf(retried.stage, retried.attemptCount, retried.autoTriggered))
        assertSame(idle, reducer.startDownload(idle))
    }
}
