/*
 * A zero-argument callback that sets installResultState to null each time it is invoked.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ui.TvPlaybackLaunchRequest

class LaunchResetAction<T> (
    private val installResultState: MutableState<T?>
) : () -> Unit {
    override fun invoke() = reset()

    /** 清除待播放会话状态 */
    fun reset() {
        setInstallResult(installResultState, null)
    }
}
