/*
 * Hosts the TV app's single Compose screen and connects the Android lifecycle to it. onCreate
 * checks the security block first. It then registers an unexported receiver for update-install
 * results and routes the system back button. It builds the repository, settings and updater and
 * passes them to launchInstall, together with callbacks through which the Compose side installs
 * the back and install-result handlers that this activity later invokes. onResume repeats the
 * security check and bumps a counter that Compose observes, onStop cancels the startup job, and
 * onDestroy clears the handlers and unregisters the receiver.
 */
package com.eldetor.tv

import kotlinx.coroutines.Dispatchers
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import app.analytics.PlaybackAnalytics
import app.anime.AnimeRuntime
import app.repo.ContentRepository
import app.tv.SettingsRepository
import app.tv.TvUpdater
import app.tv.cinema.launchInstall
import com.eldetor.app.security.guard.SecurityBlockActivity
import com.eldetor.app.security.guard.SecurityRuntime
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TvMainActivity : ComponentActivity() {
    // 应用更新安装结果的广播 Action，由包名派生；接收器以不导出方式注册。
    private val installResultAction: String
        get() = TvUpdater.getInstallResultAction(packageName)

    /**
     * Set from Compose through registerInstallResultHandler, and null until then. Broadcasts that
     * arrive before it is set are dropped.
     */
    private var installResultHandler: ((Intent) -> Unit)? = null
    /**
     * Stays false when registration fails or is skipped, so onDestroy only unregisters a receiver
     * that was actually registered.
     */
    private var installResultReceiverRegistered = false
    private val installResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The filter already limits the action, but this check also drops null intents and any
            // other action.
            if (intent == null || intent.action != installResultAction) return
            installResultHandler?.invoke(intent)
        }
    }

    // 回前台序号：onResume 每次递增一次，传给 Compose 侧以感知应用回到前台。
    private val resumeNonceState = androidx.compose.runtime.mutableIntStateOf(0)
    /**
     * Reading this inside setContent reads the Compose state, so each increment in onResume
     * recomposes launchInstall with the new value, for example 0, then 1 after the first resume.
     */
    private var resumeNonce: Int
        get() = resumeNonceState.intValue
        private set(value) { resumeNonceState.intValue = value }
    // 仓库实例，供内存回收回调使用；onDestroy 时清空。
    @Volatile private var repositoryRef: ContentRepository? = null

    // 由 Compose 侧注册的返回处理器。
    private var backHandler: (() -> Unit)? = null
    private var startupSessionJob: Job? = null

    private fun registerInstallResultReceiver() {
        if (installResultReceiverRegistered) return
        val filter = IntentFilter(installResultAction)
        // Any registration exception is swallowed and just leaves the flag false.
        val registered = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(installResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(installResultReceiver, filter)
            }
        }.isSuccess
        installResultReceiverRegistered = registered
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything is registered or created, so a blocked launch leaves nothing for
        // onDestroy to clean up.
        if (SecurityRuntime.blocked()) {
            SecurityBlockActivity.open(this)
            finish()
            return
        }
        registerInstallResultReceiver()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 系统返回键交给 Compose 侧注册的处理器。
                backHandler?.invoke()
            }
        })
        val repo = ContentRepository(this)
        repositoryRef = repo
        val settings = app.tv.SettingsRepository(this)
        val updater = TvUpdater(this)
        // Kept in a field so that onStop can cancel it. Failures inside runOnIo are swallowed.
        startupSessionJob = lifecycleScope.launch(Dispatchers.IO) {
            runCatching { repo.runOnIo { isActive } }
        }
        setContent {
            // The lambdas let the Compose side store its handlers in this activity's fields and
            // start or finish activities. startActivityHandler reports false instead of throwing
            // when no activity can handle the intent.
            launchInstall(
                repository = repo,
                settingsRepository = settings,
                updater = updater,
                installResultAction = installResultAction,
                scope = lifecycleScope,
                resumeNonce = resumeNonce,
                registerBackHandler = { backHandler = it },
                registerInstallResultHandler = { installResultHandler = it },
                startActivityHandler = { intent ->
                    runCatching { startActivity(intent) }.isSuccess
                },
                finishActivity = { finish() },
            )
        }
        // Posted to the decor view's queue so it runs after the current callback, once the window
        // has been set up.
        window.decorView.post { applyImmersiveFullscreen() }
    }

    override fun onDestroy() {
        // Cleared before unregistering so that a broadcast still in flight finds no handler.
        installResultHandler = null
        repositoryRef = null
        if (installResultReceiverRegistered) {
            runCatching { unregisterReceiver(installResultReceiver) }
            installResultReceiverRegistered = false
        }
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // 系统未给明确级别时按最严重级别处理。
        repositoryRef?.flushQueues(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Passes the system's trim level through unchanged.
        repositoryRef?.flushQueues(level)
    }

    // 窗口重新获得焦点时恢复沉浸式全屏。
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveFullscreen()
        }
    }

    @Suppress("DEPRECATION")
    private fun applyImmersiveFullscreen() {
        // Any failure while changing system bars is ignored, and the screen just stays
        // non-immersive.
        runCatching {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.let { controller ->
                    controller.hide(
                        android.view.WindowInsets.Type.statusBars() or
                            android.view.WindowInsets.Type.navigationBars(),
                    )
                    // Swiping shows the bars only temporarily, and they hide again on their own.
                    controller.systemBarsBehavior =
                        android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AnimeRuntime.setForeground(true)
        PlaybackAnalytics.start(this)
    }

    override fun onStop() {
        // The job is cancelled here and not relaunched by onStart.
        startupSessionJob?.cancel()
        startupSessionJob = null
        // Pairs with onStart so that foreground state and analytics stay balanced across
        // visibility changes.
        AnimeRuntime.setForeground(false)
        PlaybackAnalytics.stop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Posted because focus and layout may not be settled yet during onResume.
        window.decorView.post { applyImmersiveFullscreen() }
        // 回前台时重新检查安全拦截状态。
        if (SecurityRuntime.blocked()) {
            SecurityBlockActivity.open(this)
            finish()
            return
        }
        // 回前台序号 +1，供 Compose 侧感知回到前台。
        resumeNonce += 1
    }
}
