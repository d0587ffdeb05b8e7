/*
 * Replays values computed elsewhere onto a DrawScope without deriving anything itself, so every
 * call paints the same picture until a new instance is built.
 */
package app.tv.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draws the three cached radial glows and then the star list behind the content.
 */
class BorderDrawer(
    private val bloomBrush: Brush,
    private val bloomRadius: Float,
    private val bloomCenter: Offset,
    private val topRightBrush: Brush,
    private val topRightRadius: Float,
    private val topRightCenter: Offset,
    private val bottomBrush: Brush,
    private val bottomRadius: Float,
    private val bottomCenter: Offset,
    private val stars: List<Triple<Color, Float, Offset>>
) : (DrawScope) -> Unit {
    /**
     * The glows are drawn first, so each star circle lands on top of them.
     */
    override fun invoke(drawScope: DrawScope) {
        drawScope.drawCircle(bloomBrush, bloomRadius, bloomCenter)
        drawScope.drawCircle(topRightBrush, topRightRadius, topRightCenter)
        drawScope.drawCircle(bottomBrush, bottomRadius, bottomCenter)
        // Each Triple holds color, radius in pixels and center, in that order; an empty list
        // leaves only the glows.
        stars.forEach { star ->
            drawScope.drawCircle(
                color = star.first,
                radius = star.second,
                center = star.third
            )
        }
    }
}
