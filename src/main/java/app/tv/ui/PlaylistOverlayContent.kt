/*
 * Draws the player's info band. On the left is a column with the title, plus the episode number
 * when an episode is given, and a tag line. On the right is a row of notices. invoke forwards to
 * renderPlaylist. The tags are read through LayoutBridge from titleState, selectedState and
 * sourceState on each composition. playback, episode, lines, settings and the two lock flags are
 * fixed for the life of the instance.
 */
package app.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import app.tv.EpisodeItem
import app.tv.UserSettings
import app.anime.PlaybackLine

class PlaylistOverlayContent(
    private val playback: TvPlaybackLaunchRequest,
    private val episode: EpisodeItem?,
    private val lines: List<PlaybackLine>,
    private val settings: UserSettings,
    private val titleState: MutableState<*>,
    private val selectedState: MutableState<*>,
    private val sourceState: MutableFloatState,
    private val locked: Boolean,
    private val commentsLocked: Boolean,
) {
    @Composable
    operator fun invoke(anim: AnimatedVisibilityScope) {
        renderPlaylist(anim)
    }

    @Composable
    private fun renderPlaylist(
        scope: AnimatedVisibilityScope,
    ) {
        // The gradient runs left to right, from a translucent color to transparent, so the text
        // side gets the darker backdrop.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xB804060B), Color.Transparent),
                    ),
                )
                .padding(TvDimens.screenPaddingHorizontal, TvDimens.screenPaddingVertical),
        ) {
            // SpaceBetween pushes the text column to the start and the notice row to the end.
            // Bottom alignment lines up their lower edges.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom,
            ) {
                // Tags: line name (only when there is a choice), current selection, quality and speed
                val item = lines.firstOrNull { line -> line.id == LayoutBridge.readFlag(titleState) }
                // Blank names count as absent. With fewer than two lines, the name is dropped even
                // when present.
                val rawName = item?.name?.takeIf { it.isNotBlank() }
                val variantLabel = if (lines.size < 2) null else rawName
                val currentPos = LayoutBridge.getPlaybackResult(selectedState) as TvResolvedQualities?
                // listOfNotNull drops the null entries, so missing tags leave no empty slot
                // between separators. For example, two lines with the matching one named A and a
                // blank selection label give A, the quality label, then the sourceState value
                // followed by x.
                val tags = listOfNotNull(
                    variantLabel,
                    currentPos?.title()?.takeIf { it.isNotBlank() },
                    settings.decoderMode.label,
                    "${LayoutBridge.readSet(sourceState)}x",
                )

                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The episode number is added after a separator only when episode is non-null;
                    // otherwise the title stands alone.
                    Text(
                        playback.title + (if (episode != null) " \u00b7 第 ${episode.number} 集" else ""),
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(tags.joinToString(" \u00b7 "), color = DanmakuTheme.colorDeepGlow.asColor(), fontSize = 16.sp)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each notice appears only when its own lock flag is set. setOption is called
                    // on every composition, after both notices.
                    if (locked) LayoutBridge.showNotice("\u5f39\u5e55\uff1a\u53ea\u8bfb\u6d4f\u89c8")
                    if (commentsLocked) LayoutBridge.showNotice("\u8bc4\u8bba\uff1a\u53ea\u8bfb\u6d4f\u89c8")
                    LayoutBridge.setOption()
                }
            }
        }
    }
}
