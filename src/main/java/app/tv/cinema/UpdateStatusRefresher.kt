/*
 * When the installer returns, moves device state into verifying via
 * UpdateStateReducer.startVerifying, on the main dispatcher within scope.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ForceUpdateUiState as DeviceState
import app.tv.UpdateStateReducer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class UpdateStatusRefresher(
    private val scope: CoroutineScope,
    private val deviceState: MutableState<DeviceState>,
) : () -> Unit {
    override fun invoke() {
        onInstallerReturned()
    }

    fun onInstallerReturned() {
        // Reading state inside the launched block applies the change to whatever value is current
        // when the block runs.
        scope.launch(Dispatchers.Main.immediate) {
            deviceState.setDeviceStateValue(UpdateStateReducer.INSTANCE.startVerifying(deviceState.getDeviceState()))
        }
    }
}
