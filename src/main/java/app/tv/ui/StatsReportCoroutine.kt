/*
 * Switches to NonCancellable, so leaving the screen does not cut the save short, and runs AnimeDispatchCoroutine with the given content,
 * repository, name and id.
 */
package app.tv.ui

import app.repo.ContentRepository
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun reportStats(content: TvPlaybackLaunchRequest, repo: ContentRepository, name: String, contentId: Long) = withContext(NonCancellable) {
    AnimeDispatchCoroutine(info = content, repo = repo, key = name, timestamp = contentId).invoke(this)
}
