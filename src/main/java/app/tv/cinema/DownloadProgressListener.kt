/*
 * Turns download progress callbacks of downloaded, total and speed into device state updates
 * through UpdateStateReducer.updateProgress.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ForceUpdateUiState as DeviceState
import app.tv.UpdateStateReducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class DownloadProgressListener(
    private val scope: CoroutineScope,
    private val deviceState: MutableState<DeviceState>,
) : (Long, Long, Long) -> Unit {
    override fun invoke(downloaded: Long, total: Long, speed: Long) {
        onProgress(downloaded, total, speed)
    }

    fun onProgress(downloaded: Long, total: Long, speed: Long) {
        // Main.immediate runs the block at once when already on the main thread and otherwise
        // posts it there; state is read inside the block, so each update builds on the latest
        // value.
        scope.launch(Dispatchers.Main.immediate) {
            deviceState.setDeviceStateValue(
                UpdateStateReducer.INSTANCE.updateProgress(deviceState.getDeviceState(), downloaded, total, speed),
            )
        }
    }
}
