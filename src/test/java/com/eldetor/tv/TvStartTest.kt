package com.eldetor.tv

import com.eldetor.app.security.guard.SecurityBlockActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the launcher intent opens TvMainActivity. Under this host the release security check
 * decides (no expected signer is configured), so the first screen is the block screen with its code.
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
    }
}
