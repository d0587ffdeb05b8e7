package com.eldetor.tv

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import app.anime.ResourceFetcher
import app.session.SessionClient
import stubs.codec.DeviceAudioTrack
import stubs.codec.DeviceDecoders
import stubs.keystore.AndroidKeyStoreProvider
import stubs.packages.DeviceArchiveSigner
import stubs.server.Api
import stubs.server.StandInServer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.nio.file.Paths
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * The app's start on this machine: boots the launcher activity under Robolectric on a TV-sized
 * landscape screen, plays the remote-control keys given in -Dtv.keys (comma separated: DPAD_UP,
 * DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, BACK, MENU, MEDIA_PLAY_PAUSE, ... or WAIT:ms; QR
 * confirms each open QR code as the phone would, QR:cancel cancels it; RESTART closes and starts the activity; TEXT:words types into the focused text field;
 * ALLOW_INSTALLS allows the app to install apps on the system page, as the user would, and returns to it), and
 * after each step writes a PNG screenshot and the visible texts to target/run/ (or -Dtv.out). The
 * stand-in backend of stubs/ runs beside it on -Dstandin.bind (default 198.51.100.10, put on this
 * machine by stubs/netns.sh lo) and -Dstandin.port (8443); -Dtv.doh ("url@ip") points discovery at
 * another DoH server; -Dstandin.fail=prefix:status:code:count[:retryAfter] makes the stand-in fail requests.
 * Run: mvn test -Dtest=TvLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dtv.keys=DPAD_DOWN,WAIT:2000
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [DeviceArchiveSigner::class, DeviceAudioTrack::class], instrumentedPackages = ["androidx.media3"])
class TvLauncher {
    @Test
    fun run() {
        val out = File(System.getProperty("tv.out") ?: "target/run").absoluteFile.apply { deleteRecursively(); mkdirs() }
        val steps = (System.getProperty("tv.keys") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val server = standIn()
        println("tv: stand-in server at ${server.origin}")
        var activity = start()
        pump(3000)
        snapshot(activity, out, 0, "start")
        steps.forEachIndexed { index, step ->
            activity = step(activity, server, step)
            snapshot(activity, out, index + 1, step.replace(':', '_'))
        }
        stop()
        println("tv: ${steps.size} steps, output in $out; the stand-in received analytics: " +
            server.api.analytics.groupingBy { it.substringBefore(' ') }.eachCount() + "; the installer received: " + installs())
        server.close()
    }

    companion object {
        /**
         * The stand-in backend (stubs/) on its test address, trusted as a device with its CA installed
         * would trust it, and the device's key store (stubs/keystore) and decoders (stubs/codec), as
         * the platform provides them.
         */
        fun standIn(): StandInServer {
            StandInServer.installTrustStore(Paths.get("stubs"))
            AndroidKeyStoreProvider.install()
            DeviceDecoders.install()
            val bind = InetAddress.getByName(System.getProperty("standin.bind") ?: "198.51.100.10")
            val server = StandInServer(Paths.get("stubs"), bind, Integer.getInteger("standin.port", 8443), "api.standin.test").start()
            // -Dstandin.fail=prefix:status:code:count[:retryAfter] (several joined by ';'): the stand-in's failure injection.
            (System.getProperty("standin.fail") ?: "").split(';').filter { it.isNotBlank() }.map { it.split(':') }.forEach { f ->
                server.api.injectFailure(f[0], Api.Failure(f[1].toInt(), f[2], "", f.getOrElse(4) { "0" }.toLong()), f[3].toInt())
            }
            // Discovery asks the stand-in's DoH unless -Dtv.doh names another.
            if (System.getProperty("tv.doh") == null) System.setProperty("tv.doh", server.dohUrl() + "@" + bind.hostAddress)
            // A device reports its installed app's signer: here this project's test key, the signer of the
            // stand-in's update package (stubs/make-update-package.sh), or the PEM certificate that -Dtv.signer names.
            val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/keys/update-signer.p12").inputStream().use { load(it, "standin".toCharArray()) } }
            val signer = System.getProperty("tv.signer")?.let { File(it).inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) } }
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signatures =
                arrayOf(Signature((signer ?: keys.getCertificate("update")).encoded))
            // The device's network: on the internet and validated, as a TV on a working network reports it.
            val network = context.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
            return server
        }

        /** What the app handed to the installer: the package installer sessions it committed and the installer intents it started. */
        fun installs(): List<String> {
            val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            return app.broadcastIntents.filter { it.hasExtra(PackageInstaller.EXTRA_SESSION_ID) }.map { "session ${it.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0)} committed" } +
                generateSequence { app.nextStartedActivity }.filter { it.type == "application/vnd.android.package-archive" }.map { "${it.action} ${it.data}" }
        }

        /**
         * Runs [job] on an app start against the stand-in, with the system [properties] that the stand-in
         * and the app read set for it and [before] given the stand-in first; then ends the app and the stand-in.
         */
        fun withApp(vararg properties: Pair<String, String>, before: (StandInServer) -> Unit = {}, job: (StandInServer, Activity) -> Unit) {
            properties.forEach { (k, v) -> System.setProperty(k, v) }
            val server = standIn()
            try {
                before(server)
                job(server, start())
            } finally {
                stop()
                server.close()
                properties.forEach { System.clearProperty(it.first) }
            }
        }

        /**
         * One step of the run: a key, WAIT:ms, QR (the phone scans and confirms; QR:scan, QR:cancel one action),
         * TEXT:words, ALLOW_INSTALLS, AWAY:ms (the activity pauses for ms, then resumes) or RESTART (the activity is closed
         * and started again); returns the activity shown after it.
         */
        fun step(activity: Activity, server: StandInServer, step: String): Activity {
            when {
                step == "RESTART" -> return start().also { pump(3000) }
                step.startsWith("WAIT") -> pump(step.substringAfter(':', "1000").toLong())
                step.startsWith("QR") -> {
                    val actions = if (step == "QR") listOf("scan", "confirm") else listOf(step.substringAfter(':'))
                    server.api.pendingQr().map { it.substringBefore(' ') }.forEach { id -> actions.forEach { server.api.qrAction(id, it) } }
                    pump(3000)
                }
                step.startsWith("AWAY:") -> {
                    started.last().pause()
                    pump(step.substringAfter(':').toLong())
                    started.last().resume()
                    pump(700)
                }
                step.startsWith("TEXT:") -> { type(activity, step.substringAfter(':')); pump(700) }
                step == "ALLOW_INSTALLS" -> {
                    // On the system page that the app opened, the user lets it install apps, then comes back to it.
                    shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().packageManager).setCanRequestPackageInstalls(true)
                    started.last().pause().resume()
                    pump(3000)
                }
                else -> { press(activity, step); pump(700) }
            }
            return activity
        }

        /** Among a job's steps: the next step goes once the screen that it acts on is there, its visible texts passing [done]. */
        class Shown(val done: (List<String>) -> Boolean)

        /** Among a job's steps: the next step goes once an element with one of [texts] holds the focus. */
        class Focused(vararg val texts: String)

        /** The QR code on screen, waiting for the phone's scan. */
        val qrShown = Shown { t -> t.any { it.startsWith("等待扫码") } }

        /** From the home: the profile card opens QR login, and the phone scans and confirms the code. */
        val login = listOf(Focused("首页"), "DPAD_UP", Focused("游客模式"), "DPAD_CENTER", "WAIT:1000", qrShown, "QR")

        /** A job's [steps] (see step), each [Shown] or [Focused] waiting, up to 20 s, for what the next key acts on. */
        fun keys(activity: Activity, server: StandInServer, steps: List<Any>) = steps.forEach { s ->
            when (s) {
                is Shown -> shown(activity, s.done)
                is Focused -> {
                    val held = { s.texts.any { it in focused(activity) } }
                    await(activity, 20000) { held() }
                    assertTrue("focus on ${s.texts.toList()}: ${focused(activity)}", held())
                }
                else -> step(activity, server, s as String)
            }
        }

        /** Pumps until the visible texts pass [done], up to 20 s, and fails where they don't; returns them. */
        fun shown(activity: Activity, done: (List<String>) -> Boolean) = await(activity, 20000, done).also { assertTrue(it.toString(), done(it)) }

        /** Types [words] into the focused text field, as a remote's keyboard would. */
        fun type(activity: Activity, words: String) {
            for (root in windowRoots(activity)) {
                val focused = root.findFocus()
                if (focused is android.widget.EditText) { focused.append(words); return }
            }
            fun walk(v: View): Boolean {
                if (v is ViewRootForTest) {
                    val node = v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                        .firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && it.config.getOrNull(SemanticsActions.SetText) != null }
                    if (node != null) {
                        val current = node.config.getOrNull(SemanticsProperties.EditableText)?.text ?: ""
                        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(current + words))
                        return true
                    }
                }
                return v is ViewGroup && (0 until v.childCount).any { walk(v.getChildAt(it)) }
            }
            require(windowRoots(activity).any { walk(it) }) { "no focused text field" }
        }

        /** Starts the activity that the launcher intent names, as the home screen would. */
        fun start(): Activity {
            stop()
            // The display draws a frame each 16 ms of the clock: an endless animation (a spinner) does not move the
            // clock on with each frame it asks for, so timed steps (a countdown, two Backs within 2 s) keep their pace.
            ShadowChoreographer.setPaused(true)
            // A new process would have no connections to, and no failures of, the backend of an earlier start.
            ResourceFetcher.companion.mainClient.connectionPool.evictAll()
            SessionClient.circuitBreaker.reset()
            resumeUiDispatcher()
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            val component = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.name) as Class<out Activity>
            return follow(Robolectric.buildActivity(type, intent.setClassName(component.packageName, component.name)).also { started.add(it) }.setup().get())
        }

        /** The activities of the last start. */
        private val started = ArrayList<ActivityController<out Activity>>()

        /**
         * Ends the app of the last start (its activities and their requests), as leaving it would. A
         * test calls it before closing the stand-in, so the app does not go on against a closed backend.
         */
        fun stop() {
            if (started.isEmpty()) return
            started.forEach { runCatching { it.pause().stop().destroy() } }
            started.clear()
            pump(1500)
        }

        /**
         * Robolectric clears the main looper and the choreographer between tests, but not Compose's
         * process-wide UI dispatcher: a frame or dispatch it had asked for never comes, and a later
         * app start in the same test JVM would never recompose. A new process has none pending; this
         * asks for them again.
         */
        private fun resumeUiDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
            val callback = field("dispatchCallback")
            if (field("scheduledTrampolineDispatch") == true) (field("handler") as Handler).post(callback as Runnable)
            if (field("scheduledFrameDispatch") == true) dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        }

        /** Where an activity finished by starting another (e.g. the block screen), the host shows that one. */
        fun follow(activity: Activity): Activity {
            // A TV has no touch screen: its window starts out of touch mode, so the remote's keys move focus.
            activity.window.decorView.requestFocusFromTouch()
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            if (!activity.isFinishing) return activity
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            return follow(Robolectric.buildActivity(type, next).also { started.add(it) }.setup().get())
        }

        /**
         * Lets the main looper and the app's background threads run for [ms] of real time, the clock
         * moving on with it as a device's does (never ahead of it, however fast the machine), and lays
         * out the Compose windows each loop as the device's display would (Robolectric does not run
         * their layout passes by itself).
         */
        fun pump(ms: Long) {
            fun layout(v: View) {
                if (v is ViewRootForTest) v.measureAndLayoutForTest()
                if (v is ViewGroup) for (i in 0 until v.childCount) layout(v.getChildAt(i))
            }
            val begin = System.nanoTime()
            val clock = SystemClock.uptimeMillis()
            while (System.nanoTime() - begin < Duration.ofMillis(ms).toNanos()) {
                val behind = clock + Duration.ofNanos(System.nanoTime() - begin).toMillis() - SystemClock.uptimeMillis()
                if (behind > 0) advance(behind)
                // A TV has no touch mode (see follow): a window that the app opens, such as the block screen, starts out of it too.
                windowRoots(null).forEach { if (it.isInTouchMode) it.requestFocusFromTouch(); layout(it) }
                Thread.sleep(8)
            }
        }

        /** Runs the main looper's tasks due within [ms] of clock time, one at a time, then sets the clock there. */
        fun advance(ms: Long) {
            val looper = shadowOf(Looper.getMainLooper())
            val target = SystemClock.uptimeMillis() + ms
            while (SystemClock.uptimeMillis() <= target && looper.nextScheduledTaskTime.toMillis() in 1..target) looper.runOneTask()
            if (SystemClock.uptimeMillis() < target) looper.idleFor(Duration.ofMillis(target - SystemClock.uptimeMillis()))
        }

        /** Pumps until the visible texts pass [done] or [ms] have gone by; returns the last texts. */
        fun await(activity: Activity, ms: Long = 15000, done: (List<String>) -> Boolean): List<String> {
            val end = System.nanoTime() + Duration.ofMillis(ms).toNanos()
            var texts = texts(windowRoots(activity))
            while (!done(texts) && System.nanoTime() < end) {
                pump(100)
                texts = texts(windowRoots(activity))
            }
            return texts
        }

        /** The remote: an input device with a D-pad (on its keys a text field moves the focus on, as on a TV). */
        private val remote: InputDevice by lazy {
            ShadowInputDevice.makeInputDeviceNamed("remote").also { ReflectionHelpers.setField(it, "mSources", InputDevice.SOURCE_DPAD) }
        }

        fun press(activity: Activity, key: String) {
            val code = KeyEvent.keyCodeFromString(if (key.startsWith("KEYCODE_")) key else "KEYCODE_$key")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
            // The key goes to the focusable window in front (a dialog, or the block screen that another activity opened);
            // a TV has no touch screen (see follow), so that window too is out of touch mode.
            val front = windowRoots(activity).last { (it.layoutParams as? WindowManager.LayoutParams)?.flags?.and(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE }
                .also { if (it.isInTouchMode) it.requestFocusFromTouch() }
            val now = SystemClock.uptimeMillis()
            fun key(action: Int, at: Long) = KeyEvent(now, at, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_DPAD).also { shadowOf(it).setDevice(remote) }
            front.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, now))
            advance(80)
            front.dispatchKeyEvent(key(KeyEvent.ACTION_UP, now + 80))
        }

        /** The activity in front, such as the block screen that another activity opened. */
        fun front(activity: Activity): Activity =
            windowRoots(activity).last().findViewById<View>(android.R.id.content)?.context as? Activity ?: activity

        /** Root views of every window (the activity, dialogs, popups), in the order they were added. */
        fun windowRoots(activity: Activity?): List<View> {
            val views = runCatching {
                val global = Class.forName("android.view.WindowManagerGlobal")
                val instance = global.getMethod("getInstance").invoke(null)
                @Suppress("UNCHECKED_CAST")
                (global.getMethod("getWindowViews").invoke(instance) as List<View>).filter { it.isShown }
            }.getOrDefault(emptyList())
            return views.ifEmpty { listOfNotNull(activity?.window?.decorView) }
        }

        fun texts(roots: List<View>): List<String> {
            val found = ArrayList<String>()
            fun walk(v: View) {
                if (v is ViewRootForTest) {
                    v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).forEach { node ->
                        node.config.getOrNull(SemanticsProperties.Text)?.forEach { found.add(it.text) }
                        node.config.getOrNull(SemanticsProperties.EditableText)?.let { found.add(it.text) }
                    }
                }
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
                if (v is android.widget.TextView && v.isShown && v.text.isNotEmpty()) found.add(v.text.toString())
                // The app's own views that draw their text on the canvas (the danmaku lanes).
                if (v !is ViewGroup && v.javaClass.name.startsWith("app.") && v.isShown && v.width > 0) {
                    found.addAll(TextRecorder(v.width, v.height).also { v.draw(it) }.drawn)
                }
            }
            roots.forEach { walk(it) }
            return found
        }

        /** The texts of the element that holds the focus (its merged semantics), where a Compose window holds it. */
        fun focused(activity: Activity): List<String> {
            val found = ArrayList<String>()
            fun walk(v: View) {
                if (v is ViewRootForTest) v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
                    .filter { it.config.getOrNull(SemanticsProperties.Focused) == true }
                    .forEach { node -> node.config.getOrNull(SemanticsProperties.Text)?.forEach { found.add(it.text) } }
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            windowRoots(activity).forEach { walk(it) }
            return found
        }

        /** A canvas of a view's size that keeps the texts drawn on it. */
        class TextRecorder(width: Int, height: Int) : Canvas(Bitmap.createBitmap(width, maxOf(height, 1), Bitmap.Config.ARGB_8888)) {
            val drawn = ArrayList<String>()
            override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) { drawn.add(String(text, index, count)) }
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn.add(text) }
            override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) { drawn.add(text.substring(start, end)) }
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) { drawn.add(text.subSequence(start, end).toString()) }
            override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) {
                drawn.add(text.subSequence(start, end).toString())
            }
            override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) {
                drawn.add(String(text, index, count))
            }
        }

        fun snapshot(activity: Activity, out: File, index: Int, label: String): List<String> {
            val roots = windowRoots(activity)
            val decor = roots.first()
            val bitmap = Bitmap.createBitmap(maxOf(decor.width, 1), maxOf(decor.height, 1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            for (root in roots) {
                val at = IntArray(2).also { root.getLocationOnScreen(it) }
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); root.draw(canvas); canvas.restore()
            }
            val name = "%02d-%s".format(index, label)
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val texts = texts(roots)
            File(out, "$name.txt").writeText(texts.joinToString("\n") + "\n")
            println("tv step $name: ${texts.joinToString(" | ")}" + if (front(activity).isFinishing) " (activity finished)" else "")
            return texts
        }
    }
}
