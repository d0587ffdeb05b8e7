/*
 * Uses an UpdateStateMachine as the back handler: each back() call invokes it once over the
 * Compose state holders passed in. The test keeps the holders it inspects and passes throwaway
 * ones for the rest. Each press handles just the first applicable case, in order: a running update
 * check, then open modals one at a time, then the player, then content focus, and last the exit
 * confirmation.
 */
package app.tv.cinema

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import androidx.test.core.app.ApplicationProvider
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.ContentType
import app.tv.ForceUpdateUiState
import app.tv.UpdateStage
import app.tv.ui.TvPlaybackLaunchRequest
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateStateMachineTest {
    private val checking = mutableStateOf(false)
    private val checkJob = mutableStateOf<Job?>(null)
    private val downloadJob = mutableStateOf<Job?>(null)
    private val exitConfirm = mutableStateOf(false)
    private val installResult = mutableStateOf<Any?>(null)
    private val editing = mutableStateOf(false)
    private val detail = mutableStateOf<Any?>(null)
    private val player = mutableStateOf<TvPlaybackLaunchRequest?>(null)
    private val playerFocused = mutableStateOf(false)
    private val playerHintAt = mutableLongStateOf(0L)
    private val contentFocused = mutableStateOf(false)
    private val fullscreen = mutableStateOf(false)
    private val profileInput = mutableStateOf("")
    private val profile = mutableStateOf(MemberAccount(true, "typed", "", false, "", "", "", 0, null))
    private val playerHint = mutableStateOf(false)
    /**
     * Counts calls to the exit callback; no test expects one.
     */
    private var exits = 0

    /**
     * Arguments are positional and many share a type, so their order must follow the constructor
     * exactly or a holder silently takes another role.
     */
    private val back = UpdateStateMachine(
        ContentRepository(ApplicationProvider.getApplicationContext()), mutableStateOf(ForceUpdateUiState(null, UpdateStage.Idle.INSTANCE, false, 0)),
        checking, checkJob, downloadJob, mutableStateOf(true), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null),
        exitConfirm, installResult, editing, detail, player, playerFocused, playerHintAt, contentFocused, mutableLongStateOf(0L),
        fullscreen, mutableStateOf(false), { exits++ }, mutableStateOf(null), profileInput, profile, mutableIntStateOf(0),
        playerHint, FocusRequester(),
    )

    @Test
    fun backStopsARunningUpdateCheckFirst() {
        // A running check with both jobs set: back cancels both jobs, clears the check job and the
        // checking flag, and does nothing more, so the exit prompt stays open.
        checking.value = true
        checkJob.value = Job(); downloadJob.value = Job()
        val (check, download) = checkJob.value!! to downloadJob.value!!
        exitConfirm.value = true
        back()
        assertTrue(check.isCancelled && download.isCancelled)
        assertNull(checkJob.value)
        assertFalse(checking.value)
        assertTrue(exitConfirm.value)
    }

    @Test
    fun backClosesOneModalAtATimeDroppingUnsavedProfileEdits() {
        // Several modals open at once; the first back closes only the exit prompt and leaves the
        // detail.
        exitConfirm.value = true; detail.value = "title"; editing.value = true; profileInput.value = "new name"
        back()
        assertFalse(exitConfirm.value)
        assertEquals("title", detail.value)
        // The second back closes the profile editor, empties the typed name, and the profile no
        // longer reports loggedIn.
        back()
        assertFalse(editing.value)
        assertEquals("", profileInput.value)
        assertFalse(profile.value.loggedIn)
        // Only the third back closes the detail.
        back()
        assertNull(detail.value)
    }

    @Test
    fun backInThePlayerHintsThenLeavesItThenAsksToExit() {
        val request = TvPlaybackLaunchRequest(ContentType.ANIME, "d1", "Title", emptyList(), 0, "e1", 0L)
        player.value = request
        // In a windowed player, the first back shows the hint and stamps its time; the second
        // leaves the player and clears both.
        back()
        assertTrue(playerHint.value)
        assertTrue(playerHintAt.longValue > 0)
        back()
        assertNull(player.value)
        assertFalse(playerHint.value)
        assertEquals(0L, playerHintAt.longValue)
        // Full screen, one back leaves the player.
        player.value = request; fullscreen.value = true
        back()
        assertNull(player.value)
        assertFalse(fullscreen.value)

        // With nothing open, back first drops content focus; only the next one asks to exit, and
        // the callback still isn't called.
        contentFocused.value = true
        back()
        assertFalse(contentFocused.value)
        back()
        assertTrue(exitConfirm.value)
        assertEquals(0, exits)
    }
}
