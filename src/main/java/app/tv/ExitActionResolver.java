/*
 * Maps the screen state at a back press to one OverlayAction, in a fixed priority: app-exit flags
 * first, then an open modal, then the player, then sidebar focus. It keeps no state, so the caller
 * supplies every timestamp and must record press times itself.
 */
package app.tv;

public final class ExitActionResolver {
    public static final ExitActionResolver INSTANCE = new ExitActionResolver();

    // A second back press within 2000 ms of the previous one confirms the exit.
    public final OverlayAction resolve(boolean appExitPrimary, boolean appExitSecondary, boolean modalOpen, boolean playerOpen, boolean playerOverlayVisible, long lastPlayerBackMs, long nowMs, boolean focusOutsideSidebar, long lastAppBackMs, boolean forceExitPlayer) {
        if (appExitPrimary || appExitSecondary) {
            // The window includes exactly 2000 (< 2001) and rejects a zero last time or a clock
            // that went backwards; e.g. last 5000 and now 7000 give 2000 and ExitApp, while now
            // 7001 gives the hint.
            long sinceLastAppBack = nowMs - lastAppBackMs;
            return lastAppBackMs > 0 && 0 <= sinceLastAppBack && sinceLastAppBack < 2001 ? OverlayAction.ExitApp.INSTANCE : OverlayAction.ShowExitGateHint.INSTANCE;
        }
        if (modalOpen) {
            return OverlayAction.CloseModal.INSTANCE;
        }
        if (playerOpen) {
            if (forceExitPlayer) {
                return OverlayAction.ExitPlayer.INSTANCE;
            }
            // forceExitPlayer and a visible overlay are checked before the timer, so neither
            // result ever depends on timing.
            if (playerOverlayVisible) {
                return OverlayAction.ClosePlayerOverlay.INSTANCE;
            }
            long sinceLastPlayerBack = nowMs - lastPlayerBackMs;
            return lastPlayerBackMs > 0 && 0 <= sinceLastPlayerBack && sinceLastPlayerBack < 2001 ? OverlayAction.ExitPlayer.INSTANCE : OverlayAction.ShowExitPlayerHint.INSTANCE;
        }
        return focusOutsideSidebar ? OverlayAction.ReturnFocusToSidebar.INSTANCE : OverlayAction.ShowExitAppConfirm.INSTANCE;
    }
}
