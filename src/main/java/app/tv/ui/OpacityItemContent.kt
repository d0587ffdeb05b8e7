/*
 * Renders one opacity choice as a filter pill. The pill is selected when its value equals the
 * current setting, and clicking it sends a copy of the settings with that opacity.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.tv.DanmakuSettings

class OpacityItemContent(
    private val opacities: List<Any?>,
    private val settings: DanmakuSettings,
    private val onSettingsChange: (DanmakuSettings) -> Unit
) {
    @Composable
    fun opacityItemContent(scope: LazyItemScope, index: Int) {
        // Entries must be Numbers. toInt truncates, so 50.9 would display and match as 50.
        val opacity = (opacities.get(index) as Number).toInt()
        val label = "${opacity}%"
        val selected = settings.opacityPercent == opacity
        // Keying remember on all three values rebuilds the handler only when one of them changes.
        val onClick = remember(onSettingsChange, settings, opacity) { { onSettingsChange.invoke(settings.copy(settings.isEnabled, opacity, settings.area, settings.fontSize)) } }
        TvFilterPill(label, selected, onClick)
    }
}
