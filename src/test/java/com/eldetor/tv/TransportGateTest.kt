package com.eldetor.tv

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.eldetor.tv.TvLauncher.Companion.Focused

/**
 * The transport guard's gate from the start: the stand-in publishes a pin that its certificate does not
 * match, and the block screen S07 shows over the app. Its block lasts for the process, so this class runs
 * in a test JVM of its own (pom.xml, the surefire execution transport-gate).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TransportGateTest {
    @Test
    fun aPinTheCertificateDoesNotMatchShowsS07WithItsButtons() =
        TvLauncher.withApp("standin.pin" to "sha256/" + "A".repeat(43) + "=") { server, activity ->
            assertTrue("安全提示码：S07" in TvLauncher.await(activity) { "安全提示码：S07" in it && "退出应用" in it })
            // 重新检测 checks again: the transport stays blocked.
            TvLauncher.keys(activity, server, listOf(Focused("重新检测"), "DPAD_CENTER", "WAIT:1000"))
            assertTrue("安全提示码：S07" in TvLauncher.texts(TvLauncher.windowRoots(activity)))
            TvLauncher.keys(activity, server, listOf(Focused("重新检测"), "DPAD_RIGHT", Focused("退出应用"), "DPAD_CENTER"))
            assertTrue("退出应用 closes the app", TvLauncher.front(activity).isFinishing)
        }
}
