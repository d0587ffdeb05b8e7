/*
 * Callback that opens the settings panel when the device info reports ready; otherwise it empties
 * the subtitle and marks the flow finished.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.Screen

internal class SettingsOrClearAction(
    private val deviceInfo: MutableState<Any?>,
    private val panel: MutableState<Screen>,
    private val subtitle: MutableState<String>,
    private val finished: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (getDeviceInfo2(deviceInfo).isReady()) setUpdateResult(panel, Screen.SETTINGS) else {
            setSubtitle(subtitle, "")
            markFinished(finished, true)
        }
    }
}
