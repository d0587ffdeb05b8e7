/*
 * Draws a large featured card for one series inside a lazy list item. The cover image fades in
 * when its URL changes, two gradient layers darken it, and tag chips, title, summary and action
 * buttons sit on top. Favorite status is read from a shared map keyed by contentId, with the
 * model's own flag as the fallback. Toggling writes to the repository first, then to the map, then
 * calls the callback. `selectedIndex` is shared with the cover images and the episode quick-pick
 * row, and that row sets it on both focus and click.
 */
package app.tv.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tv.ContentType
import app.repo.ContentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All state holders are owned by the caller and written here, so any composable reading them
 * recomposes after a toggle or a pick.
 */
class HeroItemRenderer(
    private val series: TvPosterCardModel,
    private val favoriteState: MutableState<Map<String, Boolean>>,
    private val repository: ContentRepository,
    private val selectedIndex: MutableIntState,
    private val contentType: ContentType,
    private val focusRequester: FocusRequester?,
    private val onPlay: (TvPosterCardModel) -> Unit,
    private val onFocus: () -> Unit,
    private val onDetails: (TvPosterCardModel) -> Unit,
    private val scope: CoroutineScope,
    private val onToggleFavorite: (TvPosterCardModel) -> Unit,
    private val episodeOptions: MutableState<List<TvPosterCardModel>>,
) {
    /**
     * Reads `favoriteState.value`, `episodeOptions.value` and `selectedIndex.intValue` during
     * composition, so a change to any of them redraws the card.
     */
    @Composable
    fun renderHeroItem(item: LazyItemScope) {
        // The locally toggled state wins over the model's own flag
        val favorite = favoriteState.value[series.contentId] ?: series.favorite
        // The background is clipped before it is drawn so the 22dp corners cut it, and the border
        // uses the same shape so its outline matches.
        Box(
            modifier = Modifier.fillMaxWidth().height(264.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(TvPalette.cardBackground)
                .border(1.5.dp, TvPalette.cardBorder, RoundedCornerShape(22.dp))
        ) {
            // Keyed on `coverUrl`, so a new URL fades over 260 ms while recomposing with the same
            // URL starts no animation.
            Crossfade(targetState = series.coverUrl, modifier = Modifier.fillMaxSize(), animationSpec = tween(260), label = "tv_hero_crossfade") { coverUrl ->
                CoverImageContent(repository, selectedIndex)(coverUrl)
            }
            // Box children draw in order, so this scrim covers the image and sits under the text.
            // It is darkest on the left, where the text column starts, and clear on the right.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0.00f to Color(0xEB070A12),
                        0.48f to Color(0xC80A0F1C),
                        0.76f to Color(0x4D0A0F1C),
                        1.00f to Color.Transparent
                    )
                )
            )
            // Stacked over the horizontal scrim, it leaves the middle clear and is darkest at the
            // bottom.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0.00f to Color(0x28070A12),
                        0.52f to Color.Transparent,
                        0.78f to Color(0x99070A12),
                        1.00f to Color(0xEB070A12)
                    )
                )
            )
            Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Anime gets its own fixed label; every other type builds its label from
                        // `contentType.label()`.
                        TvHeroTagChip(if (contentType == ContentType.ANIME) "✦ 热播动漫 · 精选推荐" else "✦ ${contentType.label()} · 精选", active = true)
                        // The second chip appears only when `badgeRight` has non-whitespace text.
                        if (series.badgeRight.isNotBlank()) TvHeroTagChip(series.badgeRight)
                    }
                    Text(series.title, color = TvPalette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    // An empty or whitespace-only summary falls back to the subtitle, cut to one
                    // line.
                    Text(if (series.summary.isNotBlank()) series.summary else series.subtitle, color = TvPalette.textSecondary, fontSize = 16.sp, lineHeight = 22.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The callback gets a copy carrying the resolved favorite flag. The focus
                        // requester is attached only when one is given, so the caller can move
                        // focus to this button.
                        TvActionButton("▶ 立即播放", { onPlay(series.copy(favorite = favorite)) }, modifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier, primary = true, onFocus = onFocus, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 7.dp))
                        // `favorite` is captured at composition, so one click flips it relative to
                        // what the label showed.
                        TvActionButton(if (favorite) "★ 已追番" else "☆ 追番收藏", {
                            scope.launch {
                                // If `setFavorite` throws, the map update and callback below never
                                // run, so the label stays unchanged.
                                repository.setFavorite(contentType, series, !favorite)
                                // `+` returns a new map, and assigning it to the state triggers
                                // recomposition. An existing entry for the id is replaced.
                                favoriteState.value = favoriteState.value + (series.contentId to !favorite)
                                // Passes the original model, whose `favorite` field still holds
                                // the pre-toggle value.
                                onToggleFavorite(series)
                            }
                        }, onFocus = onFocus, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 7.dp))
                        TvActionButton("选集与简介", { onDetails(series.copy(favorite = favorite)) }, onFocus = onFocus, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 7.dp))
                    }
                }
                // One or zero options show no row.
                if (episodeOptions.value.size > 1) {
                    // Indices run from 0 to 3 within the first four options. Clicking the third
                    // card sets `selectedIndex` to 2 and plays that episode, and focus alone also
                    // moves the highlight.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // At most four quick-pick cards
                        episodeOptions.value.take(4).forEachIndexed { index, episode ->
                            TvPosterCard(
                                onClick = {
                                    selectedIndex.intValue = index
                                    onPlay(episode)
                                },
                                modifier = Modifier.weight(1f).height(54.dp),
                                shape = RoundedCornerShape(10.dp),
                                selected = index == selectedIndex.intValue,
                                onFocus = {
                                    selectedIndex.intValue = index
                                    onFocus()
                                }
                            ) {
                                CoverImageContent(repository, selectedIndex)(episode.coverUrl)
                            }
                        }
                    }
                }
            }
        }
    }
}
