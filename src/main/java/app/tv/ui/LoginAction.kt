/*
 * Runs one repository call for a series as a suspend extension on J_2, picking the call by content
 * type and writing the outcome into the shared loading state.
 */
package app.tv.ui

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.tv.ContentType
import app.tv.ErrorMapper

class LoginAction(
    private val contentType: ContentType,
    private val repo: ContentRepository,
    private val series: TvPosterCardModel,
    private val loading: MutableState<Boolean>,
    private val onError: (Any?) -> Unit,
) {
    suspend operator fun CoroutineScope.invoke() {
        // Any failure is reported through onError with a login hint as fallback.
        runCatching {
            val contentId = series.contentId
            // Sends the inverse of the current state to the repository, so false sends true.
            val alreadyLoggedIn = !loading.value
            if (contentType == ContentType.ANIME) {
                val result = repo.fetchLink(contentId, alreadyLoggedIn)
                loading.value = result
            } else {
                repo.logLibraryView(contentType, contentId, alreadyLoggedIn)
                // Reached only if logLibraryView returns, so a failure leaves the state unchanged.
                loading.value = !loading.value
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            onError(
                ErrorMapper.INSTANCE.toErrorResult(
                    throwable,
                    "请先扫码登录",
                ),
            )
        }
    }
}
