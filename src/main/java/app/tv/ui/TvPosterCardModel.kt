/*
 * Maps a Show into the card model and draws the small pieces built on it: the grid's poster card,
 * a bare focusable card frame, the sidebar avatar and the featured card's tag chip.
 * TvPosterCardModel.from derives the subtitle and corner badge from the episode count and finished
 * flag. The grid card reads those fields back, drawing the badge only when it is non-empty and the
 * subtitle only when asked for and non-empty. Both card overloads end in TvFocusableSurface, and
 * the grid overload forwards its focus callback as onFocused, so focus and click handling live in
 * one place.
 */
package app.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.anime.ImageLoader
import app.anime.Show

/** One title as the cards, the hero and the detail overlay show it. */
data class TvPosterCardModel(
    val contentId: String,
    val title: String,
    val subtitle: String = "",
    val summary: String = "",
    val coverUrl: String = "",
    val favorite: Boolean = false,
    val badgeRight: String = "",
    /** The title the card was made from, for the local favourite marks. */
    val show: Show? = null,
) {
    companion object {
        /**
         * The subtitle has three cases. No episodes gives an empty subtitle, so the grid card
         * drops that line. A finished title with 12 episodes gives the full-count form with 12,
         * and an ongoing one with 5 gives the updated-to-5 form. The badge is set only for
         * finished titles, so unfinished cards carry no corner tag.
         */
        fun from(show: Show): TvPosterCardModel = TvPosterCardModel(
            contentId = show.showId,
            title = show.title,
            subtitle = if (show.episodeCount > 0) (if (show.finished) "全${show.episodeCount}集" else "更新至${show.episodeCount}集") else "",
            summary = show.summary,
            coverUrl = show.coverUrl,
            badgeRight = if (show.finished) "完结" else "",
            show = show,
        )
    }
}

/** Poster card of the grids: cover with the badge, and the title and subtitle under it. */
@Composable
fun TvPosterCard(
    item: TvPosterCardModel,
    config: ImageLoader,
    withCaption: Boolean,
    position: Int,
    onClick: () -> Unit,
    onIndexChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Delegates to the frame overload below. onIndexChanged becomes its focus callback, so the
    // grid's load-more check runs when this card takes focus, not when it is clicked.
    TvPosterCard(onClick = onClick, modifier = modifier, onFocus = onIndexChanged) {
        Column {
            // The box and the image share the 0.72 width-to-height ratio. A card 180 dp wide
            // therefore has a cover 250 dp tall, and the badge lands on the cover's top-right
            // corner rather than over the caption.
            Box(Modifier.fillMaxWidth().aspectRatio(0.72f)) {
                TvPosterImage(item.coverUrl, config, Modifier.fillMaxWidth().aspectRatio(0.72f), position)
                if (item.badgeRight.isNotEmpty()) {
                    Text(
                        item.badgeRight, color = TvColors.textPrimary, fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.TopEnd).padding(6.dp),
                    )
                }
            }
            // One line with an ellipsis, so a long title cannot make the card taller.
            Text(
                item.title, color = TvColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 6.dp),
            )
            // Both the caller's flag and a non-empty subtitle are needed, so a title with no
            // episodes shows no second line even in a captioned grid.
            if (withCaption && item.subtitle.isNotEmpty()) {
                Text(
                    item.subtitle, color = TvColors.textMuted, fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 8.dp),
                )
            }
            // An empty box whose only effect is its 6 dp bottom padding, leaving space under the
            // caption inside the card.
            Box(Modifier.padding(bottom = 6.dp))
        }
    }
}

/** Focusable card frame that the quick-pick row fills with its own face. */
@Composable
fun TvPosterCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    selected: Boolean = false,
    onFocus: () -> Unit = EmptyAction,
    content: @Composable BoxScope.(Boolean) -> Unit,
) {
    // The Boolean the surface hands to content is passed through unchanged, so a custom face can
    // draw itself differently by that flag.
    TvFocusableSurface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        selected = selected,
        onFocused = onFocus,
        content = content,
    )
}

/** The account avatar of the sidebar: the user's picture, else the first letter of the name. */
@Composable
fun AccountAvatar(
    avatarUrl: String,
    fallbackUrl: String,
    displayName: String,
    vip: Boolean,
    loader: ImageLoader,
    size: Dp = 38.dp,
    modifier: Modifier = Modifier,
) {
    // Forwards every argument in the same order to TvUserAvatar. The 38 dp default size is set
    // here.
    TvUserAvatar(avatarUrl, fallbackUrl, displayName, vip, loader, size, modifier)
}

/** Small rounded tag over the featured card; the active one is tinted with the accent. */
@Composable
fun TvHeroTagChip(text: String, active: Boolean = false) {
    // The 999 dp corner radius is larger than half of any chip's height, so both ends are fully
    // round. Background and border come before padding, so the fill and outline also cover the
    // padded area.
    Text(
        text,
        color = if (active) TvColors.textPrimary else TvColors.textSecondary,
        fontSize = 14.sp,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .background(if (active) TvColors.chipBackground else TvColors.surface.copy(alpha = 0.6f), RoundedCornerShape(999.dp))
            .border(1.dp, if (active) TvColors.chipBorder else TvColors.cardBorder, RoundedCornerShape(999.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
    )
}
