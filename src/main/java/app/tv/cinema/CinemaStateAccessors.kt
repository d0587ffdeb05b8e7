package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ChannelAvailability
import app.tv.ContentType
import app.tv.ForceUpdateUiState

// Reads and writes of the root's shared states, under the names the cinema pieces call.

fun setDismissed(state: MutableState<Any?>, value: Boolean) { state.value = value }
fun setPrimaryItem(state: MutableState<Any?>, value: Any?) { state.value = value }
fun getUpdateInfo2(state: MutableState<Any?>): ChannelAvailability = state.value as ChannelAvailability
fun getInstallPlan(state: MutableState<Any?>): ContentType = state.value as ContentType
fun setInstallPlan(state: MutableState<Any?>, value: ContentType) { state.value = value }

fun MutableState<ForceUpdateUiState>.getDeviceState(): ForceUpdateUiState = value
fun MutableState<ForceUpdateUiState>.setDeviceStateValue(state: ForceUpdateUiState) { value = state }
