/*
 * Renders the player overlay as the content of an animated-visibility slot by passing the danmaku
 * setting and two callback objects to LayoutBridge.PlayerComposable.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tv.UserSettings

class AnimatedPlayerOverlay(
    private val settings: UserSettings,
    private val onSettingsChanged: (UserSettings) -> Unit,
    private val pageIndex: MutableIntState,
    private val controls: MutableState<VisibilityMode>,
) : @Composable ((AnimatedVisibilityScope) -> Unit) {

    @Composable
    override fun invoke(animatedScope: AnimatedVisibilityScope) {
        // settings is fixed at construction, so reading a changed UserSettings takes a new
        // AnimatedPlayerOverlay instance.
        val danmaku = settings.danmaku
        LayoutBridge.PlayerComposable(
            danmaku,
            NextItemCallback(onSettingsChanged, settings),
            ControlsResetAction(pageIndex, controls)
        )
    }
}
