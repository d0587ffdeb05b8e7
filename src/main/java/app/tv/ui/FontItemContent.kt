/*
 * Renders one font choice as a filter pill. The pill is selected when it equals settings.fontSize,
 * and clicking it sends a settings copy with fontSize set to that font.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.tv.DanmakuSize
import app.tv.DanmakuSettings

class FontItemContent(
    private val fonts: List<Any?>,
    private val settings: DanmakuSettings,
    private val onSettingsChange: (DanmakuSettings) -> Unit
) {
    @Composable
    fun fontItemContent(scope: LazyItemScope, index: Int) {
        // Every entry must be a DanmakuFont, or the cast throws.
        val font = fonts.get(index) as DanmakuSize
        val label = font.label
        val selected = settings.fontSize == font
        // The handler is remembered until the callback, settings or font changes.
        val onClick = remember(onSettingsChange, settings, font) { { onSettingsChange.invoke(settings.copy(settings.isEnabled, settings.opacityPercent, settings.area, font)) } }
        TvFilterPill(label, selected, onClick)
    }
}
