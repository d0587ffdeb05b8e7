/*
 * Reduces device state to a failure via UpdateStateReducer.onFailed, using the throwable's
 * message, or a fixed text when that is null.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ForceUpdateUiState as DeviceState
import app.tv.UpdateStateReducer

internal suspend fun UpdateFailureCoroutine(
    throwable: Throwable,
    stateHolder: MutableState<DeviceState>,
) {
    stateHolder.setDeviceStateValue(
        UpdateStateReducer.INSTANCE.onFailed(stateHolder.getDeviceState(), throwable.message ?: "自动下载更新失败，请重试"),
    )
}
