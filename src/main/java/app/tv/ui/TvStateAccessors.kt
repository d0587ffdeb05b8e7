/*
 * Thin wrappers that read or write a Compose state's value; a write through them recomposes
 * whatever read that state. Nullable string getters turn null into an empty string, and int states
 * go through intValue rather than a boxed value.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the screens' filter, page and flag states, under the names the leaves call.

fun <T : String?> setHintText(state: MutableState<T>, value: T) { state.value = value }
fun <T : String?> setTitleText(state: MutableState<T>, value: T) { state.value = value }
fun <T : String?> setNote(state: MutableState<T>, value: T) { state.value = value }
fun <T : String?> setSubtitleText(state: MutableState<T>, value: T) { state.value = value }
/**
 * Unlike the MutableIntState setters, this keeps null as a value distinct from every number.
 */
fun setBoxedIntValue(state: MutableState<Int?>, value: Int?) { state.value = value }
fun setLimit(state: MutableIntState, value: Int) { state.intValue = value }
fun setPositionValue(state: MutableIntState, value: Int) { state.intValue = value }
fun getLimitValue(state: MutableIntState): Int = state.intValue
fun setFlagL(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun MutableState<Boolean>.isValid(): Boolean = value

/**
 * All four string getters map null to "", so an unset state and an empty one read the same.
 */
fun getSummaryText(state: State<String?>): String = state.value ?: ""
fun getSummary(state: State<String?>): String = state.value ?: ""
fun getCaptionText(state: State<String?>): String = state.value ?: ""
fun getText(state: State<String?>): String = state.value ?: ""

/**
 * Generic overload; for a MutableState of OnlineDeviceSession lists, Kotlin picks the non-generic
 * getItems in the same package as the more specific match.
 */
fun <T> getItems(state: State<List<T>>): List<T> = state.value
fun setSearchHistory(state: MutableState<List<String>>, value: List<String>) { state.value = value }
fun getFollowStates(state: State<Map<String, Boolean>>): Map<String, Boolean> = state.value
/**
 * The map is replaced whole. With the default structural equality policy, a change is only seen
 * when the new map is not equal to the current one, so callers pass a new map such as old + (id to
 * true).
 */
fun setFollowStates(state: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) { state.value = value }
