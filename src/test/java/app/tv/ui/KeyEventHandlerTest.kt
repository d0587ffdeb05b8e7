/*
 * Builds a KeyEventHandler over Compose state holders and a proxy ExoPlayer, feeds it synthetic
 * key events, and checks three things: whether each key is consumed, how the panel, preview and
 * pause states change, and which player calls result. Each player method the proxy does not answer
 * is recorded by name and arguments in calls, so the tests can assert on the exact order of seeks
 * and plays. A handler is built per test, while the state holders and calls are shared within that
 * test.
 */
package app.tv.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer
import app.tv.GateResult
import app.tv.RapidTapDetector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.lang.reflect.Proxy
import java.time.Duration
import android.view.KeyEvent as K

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeyEventHandlerTest {
    // A player answering only what the handler asks (playing: it is to play); other calls are recorded.
    private var playing = true
    /**
     * ExoPlayer's playback state constants: 3 is STATE_READY, 2 STATE_BUFFERING and 4 STATE_ENDED.
     */
    private var state = 3
    private val calls = mutableListOf<String>()
    /**
     * Reports a fixed position of 60 s in a 600 s video. Other methods return null after being
     * recorded as text such as "seekTo(85000)".
     */
    private val player = Proxy.newProxyInstance(ExoPlayer::class.java.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, args ->
        when (m.name) {
            "getPlayWhenReady" -> playing
            "isPlaying" -> playing && state == 3
            "getPlaybackState" -> state
            "getCurrentPosition" -> 60_000L
            "getDuration" -> 600_000L
            else -> { calls += m.name + (args?.joinToString(",", "(", ")") ?: ""); null }
        }
    } as ExoPlayer

    /**
     * A null GateResult means no gate screen is shown; the last test sets one to check that keys
     * pass through.
     */
    private val controller = mutableStateOf<GateResult?>(null)
    private val panel = mutableStateOf(VisibilityMode.NONE)
    private val interactions = mutableIntStateOf(0)
    private val direction = mutableIntStateOf(0)
    private val tracker = TvProgressTracker()
    private val preview = mutableLongStateOf(0L)
    private val offsetLabel = mutableStateOf("")
    private val previewVisible = mutableStateOf(false)
    private val paused = mutableStateOf(false)

    /**
     * The RapidTapDetector gets a clock fixed at 0.
     */
    private fun handler(locked: Boolean = false) = KeyEventHandler(
        locked, controller, panel, interactions, direction, RapidTapDetector(45_000, 3, 2_500, { 0L }), tracker,
        preview, mutableLongStateOf(0L), offsetLabel, mutableLongStateOf(0L), mutableStateOf(player),
        previewVisible, paused, mutableLongStateOf(0L), mutableIntStateOf(0),
    )

    /**
     * Wraps a platform KeyEvent for the Compose handler, whose result tells whether the key was
     * consumed.
     */
    private fun KeyEventHandler.down(code: Int) = invoke(KeyEvent(K(K.ACTION_DOWN, code)))
    private fun KeyEventHandler.up(code: Int) = invoke(KeyEvent(K(K.ACTION_UP, code)))

    @Test
    fun playPauseTogglesAndShowsControlsRestartingAnEndedVideo() {
        val keys = handler()
        // While playing, the key pauses, marks the state paused and shows the controls.
        assertTrue(keys.down(K.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals(listOf("pause"), calls)
        assertTrue(paused.value)
        assertEquals(VisibilityMode.CONTROLS, panel.value)

        // Buffering (not playing yet, but to play): the key pauses it all the same.
        state = 2; calls.clear()
        assertTrue(keys.down(K.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals(listOf("pause"), calls)

        // Once ended, the key seeks to the start before playing, and the paused flag clears.
        playing = false; state = 4; calls.clear()
        assertTrue(keys.down(K.KEYCODE_MEDIA_PLAY_PAUSE))
        assertEquals(listOf("seekTo(0)", "play"), calls)
        assertFalse(paused.value)
    }

    @Test
    fun okUpMenuOpenControlsAndDownOpensEpisodesOnlyWithNoPanel() {
        val keys = handler()
        // From no panel, each of these four keys opens the controls.
        for (code in listOf(K.KEYCODE_DPAD_CENTER, K.KEYCODE_ENTER, K.KEYCODE_DPAD_UP, K.KEYCODE_MENU)) {
            panel.value = VisibilityMode.NONE
            assertTrue(keys.down(code))
            assertEquals(VisibilityMode.CONTROLS, panel.value)
        }
        panel.value = VisibilityMode.NONE
        assertTrue(keys.down(K.KEYCODE_DPAD_DOWN))
        assertEquals(VisibilityMode.EPISODES, panel.value)
        // With a panel open the keys are left to the panel's own focus handling.
        assertFalse(keys.down(K.KEYCODE_DPAD_UP))
        assertFalse(keys.down(K.KEYCODE_DPAD_RIGHT))
        assertEquals(VisibilityMode.EPISODES, panel.value)
        // Every handled key restarts the controls' auto-hide timer.
        assertEquals(5, interactions.intValue)
    }

    @Test
    fun heldStepsGrowAndTheSeekIsCommittedOnKeyUp() {
        val keys = handler()
        assertTrue(keys.down(K.KEYCODE_DPAD_RIGHT))
        // The first step is 5 s from the player's 60 s, which only moves the preview: no seek yet.
        assertEquals(65_000L, preview.longValue)
        assertEquals(true, previewVisible.value)
        // Repeats come within 1.2 s of each other; after 1.2 s of holding a step is 15 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
        assertTrue(keys.down(K.KEYCODE_DPAD_RIGHT))
        assertEquals(70_000L, preview.longValue)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_000))
        assertTrue(keys.down(K.KEYCODE_DPAD_RIGHT))
        // After 2 s of holding the step is 15 s: 70 000 + 15 000 = 85 000, a 25 s offset in all.
        assertEquals(85_000L, preview.longValue)
        assertEquals("+25\u79d2", offsetLabel.value)
        assertTrue(calls.isEmpty())

        // Releasing a key other than the held one is not consumed and commits nothing.
        assertFalse(keys.up(K.KEYCODE_DPAD_LEFT))
        assertTrue(keys.up(K.KEYCODE_DPAD_RIGHT))
        assertEquals(listOf("seekTo(85000)"), calls)
        // The commit also moves the tracker and hides the preview.
        assertEquals(85_000L, tracker.positionMs)
        assertEquals(false, previewVisible.value)
        assertEquals(0, direction.intValue)

        // The next press, backwards, starts a fresh preview from the playing position.
        assertTrue(keys.down(K.KEYCODE_MEDIA_REWIND))
        // The proxy still reports 60 s, so the preview starts there: 60 000 - 5 000 = 55 000.
        assertEquals(55_000L, preview.longValue)
        assertTrue(keys.up(K.KEYCODE_MEDIA_REWIND))
        assertEquals("seekTo(55000)", calls.last())
    }

    @Test
    fun nothingIsConsumedWhileLockedOrAGateIsShown() {
        // A locked handler consumes nothing, not even play/pause.
        assertFalse(handler(locked = true).down(K.KEYCODE_MEDIA_PLAY_PAUSE))
        controller.value = GateResult.ToastOrInline("network_error", "")
        // With a gate shown, DPAD_DOWN is not consumed, no panel opens and the player gets no
        // call.
        assertFalse(handler().down(K.KEYCODE_DPAD_DOWN))
        assertEquals(VisibilityMode.NONE, panel.value)
        assertTrue(calls.isEmpty())
    }
}
