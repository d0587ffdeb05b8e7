/*
 * Renders one area option as a filter pill. It is marked selected when it equals settings.area,
 * and clicking it passes a settings copy with that area to the callback.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.tv.DanmakuArea
import app.tv.DanmakuSettings

class AreaItemContent(
    private val areas: List<Any?>,
    private val settings: DanmakuSettings,
    private val onSettingsChange: (DanmakuSettings) -> Unit
) {
    @Composable
    fun areaItemContent(scope: LazyItemScope, index: Int) {
        // Every entry must be a DanmakuArea, or the cast throws.
        val area = areas.get(index) as DanmakuArea
        val label = area.label
        val selected = settings.area == area
        // The handler is remembered until the callback, settings or area changes.
        val onClick = remember(onSettingsChange, settings, area) { { onSettingsChange.invoke(settings.copy(settings.isEnabled, settings.opacityPercent, area, settings.fontSize)) } }
        TvFilterPill(label, selected, onClick)
    }
}
