/*
 * Builds the playback-preference list item from two renderLogoutSection groups of TvFilterPill
 * choices, one for autoNext and one for decoderMode. Each pill sends a modified copy of settings
 * through onUpdate and keeps no state. The selection only changes once the caller passes new
 * settings back in.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.tv.DecoderMode
import app.tv.UserSettings

internal class PlaybackPreferenceItem(
    private val settings: UserSettings,
    private val onUpdate: (UserSettings) -> Unit,
    private val onFocus: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderItem() {
        renderQrSection(
            title = "播放偏好",
        ) {
            renderLogoutSection(
                title = "自动连播",
            ) {
                // Exactly one of these two pills is selected, since they test autoNext and its
                // negation.
                TvFilterPill(
                    label = "开启",
                    selected = settings.autoNext,
                    onClick = { onUpdate(settings.copy(settings.decoderMode, true, settings.danmaku, settings.intlMarket, settings.intlLocale)) },
                    onFocused = onFocus,
                )
                TvFilterPill(
                    label = "关闭",
                    selected = settings.autoNext.not(),
                    onClick = { onUpdate(settings.copy(settings.decoderMode, false, settings.danmaku, settings.intlMarket, settings.intlLocale)) },
                    onFocused = onFocus,
                )
            }
            renderLogoutSection(
                title = "解码模式",
            ) {
                // One pill per DecodeMode entry, in declaration order, so a mode added to the enum
                // appears here with its label.
                DecoderMode.entries.forEach { mode ->
                    val selected = settings.decoderMode == mode
                    TvFilterPill(
                        label = mode.label,
                        selected = selected,
                        onClick = { onUpdate(settings.copy(mode, settings.autoNext, settings.danmaku, settings.intlMarket, settings.intlLocale)) },
                        onFocused = onFocus,
                    )
                }
            }
        }
    }
}
