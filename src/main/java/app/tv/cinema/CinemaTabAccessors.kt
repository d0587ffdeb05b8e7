package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.CinemaTab

// The selected tab, under the names SwitchTabAction and the tab content call.

fun getDownloadInfo(state: MutableState<CinemaTab>): CinemaTab = state.value
fun setUpdateResult(state: MutableState<CinemaTab>, value: CinemaTab) { state.value = value }
