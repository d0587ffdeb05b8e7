/*
 * Draws a cover image that fills its parent, passing CoverImage the URL, the repository's current
 * config and the value read from limitState through getLimitValue during composition.
 */
package app.tv.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import app.repo.ContentRepository

internal class CoverImageContent(
    private val repo: ContentRepository,
    private val limitState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        coverUrl: String,
    ) {
        TvPosterImage(
            coverUrl,
            repo.config,
            Modifier.fillMaxSize(),
            getLimitValue(limitState),
        )
    }
}
