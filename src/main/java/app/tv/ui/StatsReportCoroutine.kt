/*
 * Switches to the B0_2.o coroutine context and runs AnimeDispatchCoroutine with the given content,
 * repository, name and id.
 */
package app.tv.ui

import A3.B0_2
import app.repo.ContentRepository
import kotlinx.coroutines.withContext

suspend fun reportStats(content: ContentInfo, repo: ContentRepository, name: String, contentId: Long) = withContext(B0_2.o) {
    AnimeDispatchCoroutine(content = content, repo = repo, name = name, contentId = contentId)
}
