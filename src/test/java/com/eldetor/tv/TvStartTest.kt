package com.eldetor.tv

import com.eldetor.app.security.guard.SecurityBlockActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the launcher intent opens TvMainActivity. Under this host the release security check
 * decides (no expected signer is configured), so the first screen is the block screen with its code
 * and its two buttons.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvStartTest {
    @Test
    fun launcherIntentShowsTheFirstScreen() {
        val activity = TvLauncher.start()
        TvLauncher.pump(500)
        assertTrue(activity is SecurityBlockActivity)
        assertTrue("S05" in TvLauncher.texts(TvLauncher.windowRoots(activity)))
        // The first button re-checks (the findings stand, so the block stays); the second ends the app.
        TvLauncher.press(activity, "DPAD_CENTER")
        TvLauncher.pump(300)
        assertFalse(activity.isFinishing)
        TvLauncher.press(activity, "DPAD_RIGHT")
        TvLauncher.press(activity, "DPAD_CENTER")
        TvLauncher.pump(300)
        assertTrue(activity.isFinishing)
    }
}
