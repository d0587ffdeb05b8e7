/*
 * Zero-argument callback that launches a new LoginRequestCoroutine in the given scope on every
 * call. The follow toggle and its error reporting therefore run asynchronously instead of blocking
 * the caller.
 */
package app.tv.ui

import app.repo.ContentRepository
import app.tv.ContentType
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchLoginRequest(
    private val scope: CoroutineScope,
    private val type: ContentType,
    private val repo: ContentRepository,
    private val series: TvPosterCardModel,
    private val requiresLogin: Boolean,
    private val extraState: MutableState<Map<String, Boolean>>,
    private val onError: (Any) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch(block = LoginRequestCoroutine(type, repo, series, requiresLogin, extraState, onError))
    }
}
