/*
 * Derives three radial gradient brushes and a list of star circles from the scope's current size,
 * then registers a BorderDrawer that paints them behind the content. Every center and radius
 * scales with width and height. Each star's brightness comes from its spec's phase at the moment
 * these values are built.
 */
package app.tv.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.sin

/**
 * Builds three radial glows and the twinkling star list for the current size,
 * then draws them behind the content.
 */
object GradientCacheDrawer : (CacheDrawScope) -> DrawResult {
    override fun invoke(drawWithCache: CacheDrawScope): DrawResult {
        val w = drawWithCache.size.width
        val h = drawWithCache.size.height
        val bloomCenter = Offset(0.16f * w, 0.12f * h)
        // The radius scales with width only and is floored at 1 so that a zero-width layout still
        // yields a positive gradient radius; for example, w = 1000 gives 440.
        val bloomRadius = (w * 0.44f).coerceAtLeast(1.0f)
        val bloomBrush = Brush.radialGradient(
            colors = listOf(
                Color(0x424F7CFF),
                Color(0x227C3AED),
                Color.Transparent
            ),
            center = bloomCenter,
            radius = bloomRadius
        )
        val topRightCenter = Offset(0.86f * w, 0.14f * h)
        val topRightRadius = (w * 0.36f).coerceAtLeast(1.0f)
        val topRightBrush = Brush.radialGradient(
            colors = listOf(
                Color(0x2BF59E0B),
                Color(0x1F6366F1),
                Color.Transparent
            ),
            center = topRightCenter,
            radius = topRightRadius
        )
        // Centers are fractions of the size; for w = 1000 and h = 500, this one sits at (720,
        // 470), near the bottom edge.
        val bottomCenter = Offset(0.72f * w, 0.94f * h)
        val bottomRadius = (w * 0.38f).coerceAtLeast(1.0f)
        val bottomBrush = Brush.radialGradient(
            colors = listOf(
                Color(0x2838BDF8),
                Color(0x1C7C3AED),
                Color.Transparent
            ),
            center = bottomCenter,
            radius = bottomRadius
        )
        // The pulse maps the sine's -1..1 range onto 0..1, so a phase of 0 gives 0.5.
        val stars = sparkleSpecs.map { spec ->
            val pulse = ((sin(spec.phase).toFloat() + 1f) * 0.5f)
            // This alpha spans 0.28 to 0.80; a pulse of 0.5 gives 0.54.
            val alpha = 0.28f + pulse * 0.52f
            val baseColor = if (spec.warm) DanmakuTheme.colorIvory.asColor() else Color(0xFFC7E0FF)
            // The alpha is scaled again here, so the final star opacity spans about 0.15 to 0.44.
            Triple(
                baseColor.copy(alpha = alpha * 0.55f),
                with(drawWithCache) { Dp(spec.radiusDp).toPx() },
                Offset(w * spec.xFrac, h * spec.yFrac)
            )
        }
        // The returned result draws with the brushes and stars captured in this call.
        return drawWithCache.onDrawBehind(
            BorderDrawer(bloomBrush, bloomRadius, bloomCenter, topRightBrush, topRightRadius, topRightCenter, bottomBrush, bottomRadius, bottomCenter, stars)
        )
    }
}
