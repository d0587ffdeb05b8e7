/*
 * Chooses the content transform for content keyed by a Screen and ContentType pair. A screen
 * change gets a directional slide with a fade. A content-type change alone gets one fade pair, and
 * anything else gets a shorter fade pair.
 */
package app.tv.cinema

import androidx.compose.animation.a_2
import androidx.compose.animation.c_2
import androidx.compose.animation.e_2
import app.tv.ContentType
import app.tv.Screen
import m.l_2
import n.k_2

internal object ContentTransitionSpec : (c_2) -> l_2 {
    override fun invoke(scope: c_2): l_2 = buildContentTransform(scope)

    // Slides when the screen changes, otherwise only cross-fades.
    fun buildContentTransform(scope: c_2): l_2 {
        // Both states must be a Pair<Screen, ContentType>; any other value fails the cast with
        // ClassCastException.
        val (initialScreen, initialContentType) = scope.a() as Pair<Screen, ContentType>
        val (targetScreen, targetContentType) = scope.c() as Pair<Screen, ContentType>
        return when {
            initialScreen != targetScreen -> {
                // Direction follows enum order. Going from ordinal 1 to ordinal 3 passes 28 to the
                // entering slide and -22 to the exiting one; going back flips both signs.
                val siblingTabNavigation = targetScreen.ordinal > initialScreen.ordinal
                val slideOffset = if (siblingTabNavigation) 28 else -28
                a_2.e(
                    e_2.z(k_2.i(190), SlideOffsetProvider(slideOffset)).c(
                        e_2.m(k_2.i(190))
                    ),
                    e_2.C(k_2.i(140), FadeOffsetProvider(if (siblingTabNavigation) -22 else 22)).c(
                        e_2.o(k_2.i(140))
                    )
                )
            }

            initialContentType != targetContentType -> a_2.e(
                e_2.m(k_2.i(160)),
                e_2.o(k_2.i(120))
            )

            else -> a_2.e(
                e_2.m(k_2.i(120)),
                e_2.o(k_2.i(100))
            )
        }
    }
}
