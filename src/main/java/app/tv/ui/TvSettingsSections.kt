/*
 * Provides two layout helpers for the settings screen. renderQrSection draws a rounded, bordered
 * card whose column puts the title above the caller's content. renderLogoutSection draws a row
 * with a fixed-width label followed by the caller's content. Both take slot lambdas in ColumnScope
 * or RowScope, so the content can use that scope's weight and alignment modifiers.
 */
package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A settings card: its title over the section's rows. */
@Composable
fun renderQrSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Background and border share one 20dp rounded shape, so the fill and the outline meet at the
    // corners. Padding comes last in the chain, so it sits inside the border and leaves 22dp
    // between the outline and the content.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(TvColors.cardBackground, RoundedCornerShape(20.dp))
            .border(1.dp, TvColors.cardBorder, RoundedCornerShape(20.dp))
            .padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The title is the column's first child, so spacedBy(14.dp) puts 14dp between it and the
        // first content item, as well as between content items.
        Text(title, color = TvColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** One labelled row of a settings card, with its choices beside the label. */
@Composable
fun renderLogoutSection(title: String, content: @Composable RowScope.() -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label has a fixed 140dp width, so the content of rows stacked one above another
        // starts at the same x position whatever the label's length.
        Text(title, color = TvColors.textSecondary, fontSize = 18.sp, modifier = Modifier.width(140.dp))
        content()
    }
}
