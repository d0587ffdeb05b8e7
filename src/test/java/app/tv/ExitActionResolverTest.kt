/*
 * Checks which OverlayAction ExitActionResolver picks for a Back press from the screen state and
 * the times of earlier presses. The back helper defaults every flag to false and the clock to
 * 7_000, so each case sets only what it tests. The resolver's second argument is always false
 * here.
 */
package app.tv

import org.junit.Assert.assertEquals
import org.junit.Test

class ExitActionResolverTest {
    private fun back(appExit: Boolean = false, modal: Boolean = false, player: Boolean = false, overlay: Boolean = false,
                     lastPlayerBack: Long = 0, now: Long = 7_000, outsideSidebar: Boolean = false,
                     lastAppBack: Long = 0, forceExitPlayer: Boolean = false) =
        ExitActionResolver.INSTANCE.resolve(appExit, false, modal, player, overlay, lastPlayerBack, now,
            outsideSidebar, lastAppBack, forceExitPlayer)

    @Test
    fun secondBackWithinTwoSecondsExitsTheApp() {
        // On the app-exit path with a modal open and no earlier press, the exit hint is shown.
        assertEquals(OverlayAction.ShowExitGateHint.INSTANCE, back(appExit = true, modal = true))
        // A press at 5_000 is 2_000 ms before now, which still counts as a double press and exits.
        assertEquals(OverlayAction.ExitApp.INSTANCE, back(appExit = true, lastAppBack = 5_000))
        // 2_001 ms after the last press is too late, so the hint is shown again.
        assertEquals(OverlayAction.ShowExitGateHint.INSTANCE, back(appExit = true, lastAppBack = 5_000, now = 7_001))
        // A last press time after now does not count as a double press.
        assertEquals(OverlayAction.ShowExitGateHint.INSTANCE, back(appExit = true, lastAppBack = 8_000))
    }

    @Test
    fun backClosesModalThenPlayerOverlayThenPlayer() {
        // A modal is closed first, even inside the player.
        assertEquals(OverlayAction.CloseModal.INSTANCE, back(modal = true, player = true))
        // forceExitPlayer leaves the player even with its overlay open.
        assertEquals(OverlayAction.ExitPlayer.INSTANCE, back(player = true, overlay = true, forceExitPlayer = true))
        // With the overlay open, a recent earlier press still only closes the overlay.
        assertEquals(OverlayAction.ClosePlayerOverlay.INSTANCE, back(player = true, overlay = true, lastPlayerBack = 6_000))
        // The first Back in the player shows a hint, and a second one within the window exits.
        assertEquals(OverlayAction.ShowExitPlayerHint.INSTANCE, back(player = true))
        assertEquals(OverlayAction.ExitPlayer.INSTANCE, back(player = true, lastPlayerBack = 6_000))
        // Outside the player, focus outside the sidebar is returned first, and otherwise exit
        // confirmation is asked.
        assertEquals(OverlayAction.ReturnFocusToSidebar.INSTANCE, back(outsideSidebar = true))
        assertEquals(OverlayAction.ShowExitAppConfirm.INSTANCE, back())
    }
}
