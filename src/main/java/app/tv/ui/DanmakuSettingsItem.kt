/*
 * Shows a fixed-label button. Clicking it records the user interaction and then sets the
 * visibility mode held in settings to DANMAKU_SETTINGS. Interactions reported through
 * onInteraction are recorded the same way.
 */
package app.tv.ui

import app.tv.ui.LayoutBridge.noteUserInteraction
import app.tv.ui.LayoutBridge.setPlayerOptions
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

@Composable
internal fun DanmakuSettingsItem(
    interactionState: MutableIntState,
    settings: MutableState<*>,
) {
    TvActionButton(
        "弹幕设置",
        onClick = {
            noteUserInteraction(interactionState)
            setPlayerOptions(settings, VisibilityMode.DANMAKU_SETTINGS)
        },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        onFocused = { noteUserInteraction(interactionState) },
    )
}
