/*
 * Defines the fixed set of outcomes that ExitActionResolver.resolve can return for a back press.
 * Each variant is a stateless marker with a shared INSTANCE, so callers branch on the type or use
 * equals, and never read fields. Every variant has the same three members: equals is a type check,
 * hashCode is a fixed constant and toString returns the simple name. resolve only ever hands out
 * the INSTANCE fields, but equality does not depend on that.
 */
package app.tv;

public interface OverlayAction {

    /**
     * Returned whenever a modal is open and neither app-exit flag is set, ahead of every player
     * state.
     */
    final class CloseModal implements OverlayAction {
        public static final OverlayAction.CloseModal INSTANCE = new OverlayAction.CloseModal();

        @Override
        public boolean equals(Object obj) {
            // Any two CloseModal objects are equal because the type holds no state; the identity
            // check is only a fast path.
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CloseModal)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A fixed constant keeps hashCode consistent with the type-only equals.
            return 560129635;
        }

        @Override
        public String toString() {
            return "CloseModal";
        }
    }

    /**
     * Returned while the player is open and its overlay is showing, unless forceExitPlayer is set,
     * so that press hides the overlay instead of counting toward exit.
     */
    final class ClosePlayerOverlay implements OverlayAction {
        public static final OverlayAction.ClosePlayerOverlay INSTANCE = new OverlayAction.ClosePlayerOverlay();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ClosePlayerOverlay)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -1529853979;
        }

        @Override
        public String toString() {
            return "ClosePlayerOverlay";
        }
    }

    final class ConsumeBlocked implements OverlayAction {
        public static final OverlayAction.ConsumeBlocked INSTANCE = new OverlayAction.ConsumeBlocked();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ConsumeBlocked)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -575802850;
        }

        @Override
        public String toString() {
            return "ConsumeBlocked";
        }
    }

    /**
     * Returned when an app-exit flag is set and the previous app back press lies inside the timing
     * window.
     */
    final class ExitApp implements OverlayAction {
        public static final OverlayAction.ExitApp INSTANCE = new OverlayAction.ExitApp();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ExitApp)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 1508093973;
        }

        @Override
        public String toString() {
            return "ExitApp";
        }
    }

    /**
     * Returned when the player is open and either forceExitPlayer is set, or the overlay is hidden
     * and the previous player back press is recent.
     */
    final class ExitPlayer implements OverlayAction {
        public static final OverlayAction.ExitPlayer INSTANCE = new OverlayAction.ExitPlayer();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ExitPlayer)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -1599917971;
        }

        @Override
        public String toString() {
            return "ExitPlayer";
        }
    }

    /**
     * Fallback when nothing is open and focus is away from the sidebar, so back moves focus first.
     */
    final class ReturnFocusToSidebar implements OverlayAction {
        public static final OverlayAction.ReturnFocusToSidebar INSTANCE = new OverlayAction.ReturnFocusToSidebar();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ReturnFocusToSidebar)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 2092854535;
        }

        @Override
        public String toString() {
            return "ReturnFocusToSidebar";
        }
    }

    /**
     * Fallback when nothing is open and focus already sits in the sidebar.
     */
    final class ShowExitAppConfirm implements OverlayAction {
        public static final OverlayAction.ShowExitAppConfirm INSTANCE = new OverlayAction.ShowExitAppConfirm();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ShowExitAppConfirm)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -1439494584;
        }

        @Override
        public String toString() {
            return "ShowExitAppConfirm";
        }
    }

    /**
     * First step of the app-exit gate, returned when no recent app back press is recorded; a press
     * inside the window then yields ExitApp, provided the caller passes this press's time as
     * lastAppBackMs.
     */
    final class ShowExitGateHint implements OverlayAction {
        public static final OverlayAction.ShowExitGateHint INSTANCE = new OverlayAction.ShowExitGateHint();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ShowExitGateHint)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return 1502079259;
        }

        @Override
        public String toString() {
            return "ShowExitGateHint";
        }
    }

    /**
     * Player counterpart of ShowExitGateHint, returned when the overlay is hidden and no recent
     * player back press is recorded.
     */
    final class ShowExitPlayerHint implements OverlayAction {
        public static final OverlayAction.ShowExitPlayerHint INSTANCE = new OverlayAction.ShowExitPlayerHint();

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ShowExitPlayerHint)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -1427630607;
        }

        @Override
        public String toString() {
            return "ShowExitPlayerHint";
        }
    }
}
