/*
 * Handles remote key events for the player screen and returns true only for keys it consumes.
 * Nothing is handled while a controller is set or the handler is locked. On key-down it toggles
 * play and pause, opens the controls or episodes panel, or sends a -1/+1 step through
 * LayoutBridge.dispatchStep when no panel is shown. The matching key-up calls bindControls when
 * counterIndex holds the same direction. All state lives in the state holders passed in, which it
 * shares with LayoutBridge.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import app.tv.RapidTapDetector

class KeyEventHandler(
    private val locked: Boolean,
    private val controller: MutableState<*>,
    private val panelState: MutableState<*>,
    private val selectionIndex: MutableIntState,
    private val counterIndex: MutableIntState,
    private val tapDetector: RapidTapDetector,
    private val tracker: TvProgressTracker,
    private val positionMs: MutableLongState,
    private val durationMs: MutableLongState,
    private val statusState: MutableState<*>,
    private val bufferState: MutableLongState,
    private val playerState: MutableState<*>,
    private val playlistState: MutableState<*>,
    private val pendingState: MutableState<*>,
    private val repeatState: MutableLongState,
    private val repeatIndex: MutableIntState,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(p1: KeyEvent): Boolean {
        return handleKey(p1)
    }

    private fun handleKey(ev: KeyEvent): Boolean {
        // Returning false leaves the event unconsumed. This covers both key-down and key-up while
        // blocked.
        if (LayoutBridge.readController(controller) != null || locked) return false

        val keyCode = ev.nativeKeyEvent.keyCode
        // DPAD_LEFT or MEDIA_REWIND
        val isStepBackward = keyCode == 21 || keyCode == 89
        // DPAD_RIGHT or MEDIA_FAST_FORWARD
        val isStepForward = keyCode == 22 || keyCode == 90

        // Any key-down while CONTROLS is shown clears selectionIndex before the key-specific
        // branch runs. This happens even when that branch then returns false.
        if (ev.type == KeyEventType.KeyDown) {
            if (LayoutBridge.getPlayerOptions(panelState) == VisibilityMode.CONTROLS) {
                LayoutBridge.clearSelection(selectionIndex)
            }
        }

        if (ev.type == KeyEventType.KeyUp) {
            // && binds tighter than ||, so this reads as (backward and count -1) or (forward and
            // count 1). For example, releasing right after a forward step that left the count at 1
            // calls bindControls. Releasing left in that state returns false.
            if (isStepBackward && LayoutBridge.readCount(counterIndex) == -1 ||
                isStepForward && LayoutBridge.readCount(counterIndex) == 1
            ) {
                LayoutBridge.bindControls(
                    tapDetector, tracker, counterIndex, positionMs, durationMs, statusState, bufferState, playerState, playlistState
                )
                return true
            }
            return false
        }

        // Only key-down events go on from here; any other event type is not consumed.
        if (ev.type != KeyEventType.KeyDown) return false

        // 85: MEDIA_PLAY_PAUSE, 23/66: DPAD_CENTER/ENTER, 20: DPAD_DOWN, 19/82: DPAD_UP/MENU
        return if (keyCode == 85) {
            LayoutBridge.clearSelection(selectionIndex)
            // Pausing marks pendingState true and resuming marks it false. Either way, the
            // CONTROLS panel is shown afterwards. A player that is to play pauses, even while it
            // buffers (isPlaying is false then); an ended one plays again.
            if (LayoutBridge.readPlayer(playerState).let { it.playWhenReady && it.playbackState != 4 }) {
                LayoutBridge.setActive(pendingState, true)
                LayoutBridge.readPlayer(playerState).pause()
            } else {
                LayoutBridge.setActive(pendingState, false)
                // When playbackState equals 4, the player seeks to 0 first, so play starts from
                // the beginning.
                if (LayoutBridge.readPlayer(playerState).playbackState == 4) {
                    LayoutBridge.readPlayer(playerState).seekTo(0L)
                }
                LayoutBridge.readPlayer(playerState).play()
            }
            LayoutBridge.setPlayerOptions(panelState, VisibilityMode.CONTROLS)
            true
        } else if (keyCode == 23 || keyCode == 66) {
            // Center or Enter only opens controls when no panel is visible. With a panel open, the
            // key is left unconsumed.
            if (LayoutBridge.getPlayerOptions(panelState) == VisibilityMode.NONE) {
                LayoutBridge.clearSelection(selectionIndex)
                LayoutBridge.setPlayerOptions(panelState, VisibilityMode.CONTROLS)
                true
            } else {
                false
            }
        } else if (isStepBackward) {
            if (LayoutBridge.getPlayerOptions(panelState) == VisibilityMode.NONE) {
                // Steps happen only with no panel visible; with a panel open, left and right are
                // left unconsumed. The step direction is the last argument: -1 here, 1 for
                // forward.
                LayoutBridge.dispatchStep(tracker, bufferState, counterIndex, playerState, durationMs, positionMs, repeatState, statusState, repeatIndex, playlistState, -1)
                true
            } else {
                false
            }
        } else if (isStepForward) {
            if (LayoutBridge.getPlayerOptions(panelState) == VisibilityMode.NONE) {
                LayoutBridge.dispatchStep(tracker, bufferState, counterIndex, playerState, durationMs, positionMs, repeatState, statusState, repeatIndex, playlistState, 1)
                true
            } else {
                false
            }
        } else if (keyCode == 20) {
            // Down opens the EPISODES panel, and Up or Menu opens CONTROLS. Both clear the
            // selection first, and both apply only when no panel is visible.
            if (LayoutBridge.getPlayerOptions(panelState) == VisibilityMode.NONE) {
                LayoutBridge.clearSelection(selectionIndex)
                LayoutBridge.setPlayerOptions(panelState, VisibilityMode.EPISODES)
                true
            } else {
                false
            }
        } else if (keyCode == 19 || keyCode == 82) {
            if (LayoutBridge.getPlayerOptions(panelState) == VisibilityMode.NONE) {
                LayoutBridge.clearSelection(selectionIndex)
                LayoutBridge.setPlayerOptions(panelState, VisibilityMode.CONTROLS)
                true
            } else {
                false
            }
        } else {
            false
        }
    }
}
