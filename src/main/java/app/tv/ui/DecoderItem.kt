/*
 * Shows the current decoder mode and toggles it on click. The change is reported to
 * onSettingsChange as a copied UserSettings instead of being written here.
 */
package app.tv.ui

import app.tv.ui.LayoutBridge.noteUserInteraction
import app.tv.ui.LayoutBridge.setPlayerOptions
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp
import app.tv.DecoderMode
import app.tv.UserSettings

@Composable
internal fun DecoderItem(
    settings: UserSettings,
    onSettingsChange: (UserSettings) -> Unit,
    interactionState: MutableIntState,
) {
    TvActionButton(
        settings.decoderMode.label,
        onClick = {
            noteUserInteraction(interactionState)
            val next = when (settings.decoderMode) {
                DecoderMode.AUTO_HARDWARE -> DecoderMode.FORCE_SOFTWARE
                else -> DecoderMode.AUTO_HARDWARE
            }
            onSettingsChange(settings.copy(next, settings.isAutoNext, settings.danmaku, settings.intlMarket, settings.intlLocale))
        },
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        onFocused = { noteUserInteraction(interactionState) },
    )
}
