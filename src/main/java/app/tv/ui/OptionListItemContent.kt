/*
 * Draws one resolved quality option as a row of a lazy list. When a 4K decode reason applies, it
 * shows a dimmed pill whose label carries a fixed note. Otherwise it shows a normal filter pill
 * whose selection is checked against resolved.activeKey. Both branches pass the option to
 * onSelect, so an unsupported option can still be chosen.
 */
package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.playback.decoder.HardwareCodecSupport

internal class OptionListItemContent(
    private val options: List<TvResolvedQualityOption>,
    private val resolved: TvResolvedQualities,
    private val onSelect: (TvResolvedQualityOption) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = options[index]
        // The option's own reason takes priority, and the hardware codec check on the option's
        // track runs only when that reason is null.
        val unsupportedReason =
            option.unsupported4kReason
                ?: HardwareCodecSupport.INSTANCE.getUnsupported4kReason(option.track)

        // A non-null reason picks the dimmed branch. That branch never shows a selected state,
        // even for the active option.
        if (unsupportedReason != null) {
            TvFocusableSurface(
                onClick = { onSelect(option) },
                shape = RoundedCornerShape(999.dp),
                backgroundColor = DanmakuTheme.colorPrimaryLight.asColor().copy(alpha = 0.45f),
                focusedBackgroundColor = DanmakuTheme.colorPrimaryDark.asColor().copy(alpha = 0.65f),
                borderColor = DanmakuTheme.colorPaper.asColor().copy(alpha = 0.42f),
                scale = 1.03f,
            ) {
                Box(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = "${option.label} · 不支持4K硬解",
                        color = DanmakuTheme.colorSand.asColor(),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        } else {
            // A VIP suffix is added only when the option requires VIP and its label lacks "VIP" in
            // any case, so "1080P" becomes "1080P VIP" while "vip 4K" stays as it is.
            TvFilterPill(
                label = if (option.vipRequired && !option.label.contains("VIP", ignoreCase = true)) "${option.label} VIP" else option.label,
                selected = option.key == resolved.activeKey,
                onClick = { onSelect(option) },
            )
        }
    }
}
