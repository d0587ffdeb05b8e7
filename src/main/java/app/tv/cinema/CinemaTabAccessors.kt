package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.CinemaTab

// The selected tab and series, under the names SwitchTabAction, the tab content and the detail call.

fun getDownloadInfo(state: MutableState<CinemaTab>): CinemaTab = state.value
fun setUpdateResult(state: MutableState<CinemaTab>, value: CinemaTab) { state.value = value }
fun currentSeries(state: MutableState<Any?>): app.tv.ui.TvPosterCardModel? = state.value as app.tv.ui.TvPosterCardModel?
