/*
 * Draws one tab entry as a horizontal row that holds a bar and then the tab title. Focus and
 * selection together decide the bar's size and fill and the text's colour and weight. focused and
 * the tab come from construction, selected arrives with each call, and the content type read from
 * statusState feeds the title. The row is built by a fixed series of composer calls that open it,
 * fill its two children and close it again in the order shown.
 */
package app.tv.cinema

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tv.CinemaTab
import app.tv.ContentType
import app.tv.ui.TvColors

/** Content of a tab inside TvFocusableSurface: an indicator bar followed by the tab title. */
internal class TvSurfaceContent(
    private val focused: Boolean,
    private val tabState: CinemaTab,
    private val statusState: MutableState<ContentType>
) {
    @Composable
    operator fun invoke(focusScope: BoxScope, selected: Boolean) {
        // The value 10 is used three times: in the row modifier, as the arrangement gap, and as
        // the bar size when the tab is neither focused nor selected.
        val spacing = 10.dp
        Row(
            Modifier.fillMaxWidth().padding(horizontal = spacing),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bar has size 4 in one dimension. In the other it is 10 when idle and 22 when
            // focused or selected, with fully rounded ends.
            Box(
                Modifier.width(4.dp).height(if (!focused && !selected) spacing else 22.dp)
                    .clip(RoundedCornerShape(999.dp)).then(
                        // Focused and selected produce the same accentBrush fill; only the idle
                        // case is transparent.
                        if (focused || selected) Modifier.background(TvColors.accentBrush) else Modifier.background(Color.Transparent),
                    ),
            )
            // The title depends on the current content type, so a change in statusState changes
            // the text.
            val text = tabState.title(getUpdateStatusState(statusState))
            // Focused or selected gets white and bold; idle gets TvColors.textSecondary and medium.
            val color = if (focused || selected) Color.White else TvColors.textSecondary
            val fontWeight = if (focused || selected) FontWeight.Bold else FontWeight.Medium
            Text(text, color = color, fontSize = 18.sp, fontWeight = fontWeight, maxLines = 1)
        }
    }
}
