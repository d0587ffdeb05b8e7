/*
 * Callback that sets the subtitle to a fixed login prompt text, then marks the flow finished.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState

internal class ShowQrLoginPrompt(
    private val subtitle: MutableState<String>,
    private val finished: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setSubtitle(subtitle, "使用星空漫剧手机 App 扫码登录同步片单与观看进度")
        markFinished(finished, true)
    }
}
