package com.eldetor.tv

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the launcher intent opens TvMainActivity, which finds the stand-in through discovery
 * and shows the home with the stand-in's titles; QR login from the profile card shows the account.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class TvStartTest {
    @Test
    fun launcherIntentShowsTheHomeAndQrLoginShowsTheAccount() = TvLauncher.withApp { server, activity ->
        val titles = server.api.anime.map { it["title"] as String }
        val home = TvLauncher.await(activity) { texts -> texts.any { it in titles } }
        assertTrue(home.toString(), home.any { it in titles } && "游客模式" in home)
        TvLauncher.keys(activity, server, TvLauncher.login)
        assertTrue("Stand-in Viewer" in TvLauncher.await(activity) { "Stand-in Viewer" in it })
    }
}
