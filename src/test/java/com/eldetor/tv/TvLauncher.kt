package com.eldetor.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StandInServer
import java.io.File
import java.net.InetAddress
import java.nio.file.Paths
import java.time.Duration

/**
 * The app's start on this machine: boots the launcher activity under Robolectric on a TV-sized
 * landscape screen, plays the remote-control keys given in -Dtv.keys (comma separated: DPAD_UP,
 * DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, BACK, MENU, MEDIA_PLAY_PAUSE, ... or WAIT:ms), and
 * after each step writes a PNG screenshot and the visible texts to target/run/ (or -Dtv.out). The
 * stand-in backend of stubs/ runs beside it; -Dtv.doh ("url@ip") points discovery at a DoH server.
 * Run: mvn test -Dtest=TvLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dtv.keys=DPAD_DOWN,WAIT:2000
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvLauncher {
    @Test
    fun run() {
        val out = File(System.getProperty("tv.out") ?: "target/run").absoluteFile.apply { deleteRecursively(); mkdirs() }
        val steps = (System.getProperty("tv.keys") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // The stand-in backend (stubs/), trusted as a device with its CA installed would trust it.
        StandInServer.installTrustStore(Paths.get("stubs"))
        val server = StandInServer(Paths.get("stubs"), InetAddress.getLoopbackAddress(), 0, "api.standin.test").start()
        println("tv: stand-in server at ${server.origin}")
        // Discovery asks the stand-in's DoH unless -Dtv.doh names another (e.g. stubs/netns.sh's test host).
        if (System.getProperty("tv.doh") == null) System.setProperty("tv.doh", server.dohUrl() + "@" + InetAddress.getLoopbackAddress().hostAddress)
        val activity = start()
        pump(3000)
        snapshot(activity, out, 0, "start")
        steps.forEachIndexed { index, step ->
            if (step.startsWith("WAIT")) {
                pump(step.substringAfter(':', "1000").toLong())
            } else {
                press(activity, step)
                pump(700)
            }
            snapshot(activity, out, index + 1, step.replace(':', '_'))
        }
        println("tv: ${steps.size} steps, output in $out")
        server.close()
    }

    companion object {
        /** Starts the activity that the launcher intent names, as the home screen would. */
        fun start(): Activity {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            val component = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(component.name) as Class<out Activity>
            return follow(Robolectric.buildActivity(type, intent.setClassName(component.packageName, component.name)).setup().get())
        }

        /** Where an activity finished by starting another (e.g. the block screen), the host shows that one. */
        fun follow(activity: Activity): Activity {
            // A TV has no touch screen: its window starts out of touch mode, so the remote's keys move focus.
            activity.window.decorView.requestFocusFromTouch()
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            if (!activity.isFinishing) return activity
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            return follow(Robolectric.buildActivity(type, next).setup().get())
        }

        /** Lets the main looper and the app's background threads run for [ms] of real and clock time. */
        fun pump(ms: Long) {
            val end = System.nanoTime() + Duration.ofMillis(ms).toNanos()
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
                Thread.sleep(8)
            }
        }

        fun press(activity: Activity, key: String) {
            val code = KeyEvent.keyCodeFromString(if (key.startsWith("KEYCODE_")) key else "KEYCODE_$key")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
            val now = SystemClock.uptimeMillis()
            activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80))
            activity.dispatchKeyEvent(KeyEvent(now, now + 80, KeyEvent.ACTION_UP, code, 0))
        }

        /** Root views of every window (the activity, dialogs, popups), in the order they were added. */
        fun windowRoots(activity: Activity): List<View> {
            val views = runCatching {
                val global = Class.forName("android.view.WindowManagerGlobal")
                val instance = global.getMethod("getInstance").invoke(null)
                @Suppress("UNCHECKED_CAST")
                (global.getMethod("getWindowViews").invoke(instance) as List<View>).filter { it.isShown }
            }.getOrDefault(emptyList())
            return views.ifEmpty { listOf(activity.window.decorView) }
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
            }
            roots.forEach { walk(it) }
            return found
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
            println("tv step $name: ${texts.joinToString(" | ")}" + if (activity.isFinishing) " (activity finished)" else "")
            return texts
        }
    }
}
