/*
 * A callback that takes a playback launch request, clears installResultState and then stores the
 * request in sessionRequestState.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ui.TvPlaybackLaunchRequest

class LaunchRequestHandler (
    private val installResultState: MutableState<Any?>,
    private val sessionRequestState: MutableState<TvPlaybackLaunchRequest?>
) : (TvPlaybackLaunchRequest) -> Unit {
    override fun invoke(launchReq: TvPlaybackLaunchRequest) = handleLaunchRequest(launchReq)

    /** 清空一个状态，并把新的播放请求记入另一个状态 */
    fun handleLaunchRequest(launchReq: TvPlaybackLaunchRequest) {
        // After a call, installResultState is null and sessionRequestState holds launchReq.
        setInstallResult(installResultState, null)
        setSessionRequest(sessionRequestState, launchReq)
    }
}
