/*
 * Sets the series' followed flag in the repository to the inverse of requiresLogin, using the
 * anime-specific call for ANIME and the type-taking call otherwise. Any throwable is mapped with a
 * fixed fallback message and passed to onError.
 */
package app.tv.ui

import app.repo.ContentRepository
import app.tv.ContentType
import app.tv.ErrorMapper
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class LoginRequestCoroutine(
    private val type: ContentType,
    private val repo: ContentRepository,
    private val series: TvPosterCardModel,
    private val requiresLogin: Boolean,
    private val extraState: MutableState<Map<String, Boolean>>,
    private val onError: (Any) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        runCatching {
            if (type == ContentType.ANIME) {
                repo.setAnimeFollowed(series.contentId, !requiresLogin)
            } else {
                repo.setFollowed(type, series.contentId, !requiresLogin)
            }
            // Remember the toggled state locally for this series
            setFollowStates(extraState, getFollowStates(extraState) + (series.contentId to !requiresLogin))
        }.onFailure { error ->
            if (error is CancellationException) throw error
            onError(ErrorMapper.INSTANCE.toErrorResult(error, "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u5148\u626b\u7801\u767b\u5f55"))
        }
    }
}
