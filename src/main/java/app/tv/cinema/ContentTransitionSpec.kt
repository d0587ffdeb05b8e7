/*
 * Chooses the content transform for content keyed by a Screen and ContentType pair. A screen
 * change gets a directional slide with a fade. A content-type change alone gets one fade pair, and
 * anything else gets a shorter fade pair.
 */
package app.tv.cinema

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import app.tv.CinemaTab as Screen
import app.tv.ContentType

internal object ContentTransitionSpec : (AnimatedContentTransitionScope<Pair<Screen, ContentType>>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Pair<Screen, ContentType>>): ContentTransform = buildContentTransform(scope)

    // Slides when the screen changes, otherwise only cross-fades.
    fun buildContentTransform(scope: AnimatedContentTransitionScope<Pair<Screen, ContentType>>): ContentTransform {
        val (initialScreen, initialContentType) = scope.initialState
        val (targetScreen, targetContentType) = scope.targetState
        return when {
            initialScreen != targetScreen -> {
                // Direction follows enum order. Going from ordinal 1 to ordinal 3 passes 28 to the
                // entering slide and -22 to the exiting one; going back flips both signs.
                val siblingTabNavigation = targetScreen.ordinal > initialScreen.ordinal
                val slideOffset = if (siblingTabNavigation) 28 else -28
                (slideInHorizontally(tween(190), SlideOffsetProvider(slideOffset)) +
                    fadeIn(tween(190))
                ) togetherWith (
                    slideOutHorizontally(tween(140), FadeOffsetProvider(if (siblingTabNavigation) -22 else 22)) +
                        fadeOut(tween(140))
                )
            }

            initialContentType != targetContentType -> fadeIn(tween(160)) togetherWith fadeOut(tween(120))

            else -> fadeIn(tween(120)) togetherWith fadeOut(tween(100))
        }
    }
}
