/*
 * Launches a coroutine that logs out, reloads the profile into state, bumps a counter and posts a
 * notice.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import app.repo.MemberAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchExitAction(
    private val scope: CoroutineScope,
    private val contentRepository: ContentRepository,
    private val deviceInfo: MutableState<MemberAccount>,
    private val progress: MutableIntState,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Returns right away; the four steps run sequentially inside the coroutine.
        scope.launch {
            contentRepository.logOut()
            // loadProfile runs only after logOut has returned.
            setDeviceInfo2(deviceInfo, contentRepository.loadProfile())
            // Read-then-write increment, e.g. 4 becomes 5.
            setProgressPercent(progress, getProgressPercent(progress) + 1)
            showMessage(message, "已退出当前账号")
        }
    }
}
