/*
 * Renders the progress overlay inside an animated visibility scope. It reads the clock state, read
 * count, position, duration and active flag on each composition and passes them to updatePosition.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedVisibilityScope

/**
 * 播放进度悬浮层的显示内容。
 */
internal class AnimatedPlayerOverlay2(
    private val progress: TvProgressTracker,
    private val readCountState: MutableIntState,
    private val positionState: MutableLongState,
    private val durationState: MutableLongState,
    private val activeState: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.showOverlay() {
        // The states are read inside the composable, so a change in any of them can recompose the
        // overlay.
        updatePosition(progress, LayoutBridge.readCount(readCountState), LayoutBridge.getPosition(positionState), LayoutBridge.getDuration(durationState), LayoutBridge.isActive2(activeState))
    }
}
