/*
 * Runs a repository call chosen by content type. Anime runs the anime library with the key and
 * timestamp, while every other type prefetches its ranking with the same key and timestamp.
 */
package app.tv.ui

import app.repo.ContentRepository
import app.tv.ContentType
import kotlinx.coroutines.CoroutineScope

class AnimeDispatchCoroutine(
    private val info: TvPlaybackLaunchRequest,
    private val repo: ContentRepository,
    private val key: String,
    private val timestamp: Long
) {
    suspend fun invoke(scope: CoroutineScope) {
        if (info.mode == ContentType.ANIME) {
            repo.runAnimeLibrary(key, timestamp)
            // Opening the title again offers the saved position.
            repo.invalidateTitle(info.dramaId)
        } else {
            repo.prefetchRanking(info.mode, key, timestamp)
        }
    }
}
