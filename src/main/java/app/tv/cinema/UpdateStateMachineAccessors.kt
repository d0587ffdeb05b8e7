/*
 * Each function reads or writes the `value` of the holder it is called on, or `longValue` or
 * `intValue` for the primitive holders. Many functions share a receiver type, so the name alone
 * does not pick a state. `isCheckInProgress`, `isEvaluationLoaded` and `isProfileEditing` are the
 * same read on any `MutableState<Boolean>`, and the caller must pass the holder that matches the
 * name. Writes go into Compose snapshot state, so composables that read that holder recompose
 * after a setter runs.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import app.repo.MemberAccount
import app.tv.ui.TvPlaybackLaunchRequest
import kotlinx.coroutines.Job

// The root's states under the names UpdateStateMachine reads and writes them.

fun MutableState<Boolean>.isCheckInProgress(): Boolean = value
fun MutableState<Boolean>.setCheckInProgress(v: Boolean) { value = v }
fun MutableState<Job?>.getCheckJob(): Job? = value
fun MutableState<Job?>.setCheckJob(v: Job?) { value = v }
fun MutableState<Job?>.getDownloadJob(): Job? = value
fun MutableState<Job?>.setDownloadJob(v: Job?) { value = v }
fun MutableState<Boolean>.isEvaluationLoaded(): Boolean = value
fun MutableState<String?>.getEvaluationError(): String? = value
/**
 * The `out Any?` receiver accepts a holder of any element type, whereas `getEvaluationPending`,
 * `getInstallResultDialog` and `getDetailItem` only accept a holder declared exactly as
 * `MutableState<Any?>`.
 */
fun MutableState<out Any?>.getEvaluationResult(): Any? = value
fun MutableState<Any?>.getEvaluationPending(): Any? = value
fun MutableState<Boolean>.isExitConfirmVisible(): Boolean = value
fun MutableState<Boolean>.setExitConfirmVisible(v: Boolean) { value = v }
fun MutableState<Any?>.getInstallResultDialog(): Any? = value
fun MutableState<Any?>.setInstallResultDialog(v: Any?) { value = v }
fun MutableState<Boolean>.isProfileEditing(): Boolean = value
fun MutableState<Boolean>.setProfileEditing(v: Boolean) { value = v }
fun MutableState<String>.setProfileInput(v: String) { value = v }
fun MutableState<MemberAccount>.setProfile(v: MemberAccount) { value = v }
fun MutableState<Any?>.getDetailItem(): Any? = value
fun MutableState<Any?>.setDetailItem(v: Any?) { value = v }
fun MutableState<TvPlaybackLaunchRequest?>.getPlayerOverlay(): TvPlaybackLaunchRequest? = value
fun MutableState<TvPlaybackLaunchRequest?>.setPlayerOverlay(v: TvPlaybackLaunchRequest?) { value = v }
fun MutableState<Boolean>.isPlayerFocused(): Boolean = value
fun MutableState<Boolean>.setPlayerFocused(v: Boolean) { value = v }
/**
 * The body is identical to `getExitHintAt`; which hint time is read depends only on the
 * `MutableLongState` passed in. `longValue` reads the primitive without boxing.
 */
fun MutableLongState.getPlayerExitHintAt(): Long = longValue
fun MutableLongState.setPlayerExitHintAt(v: Long) { longValue = v }
fun MutableState<Boolean>.isContentFocused(): Boolean = value
fun MutableState<Boolean>.setContentFocused(v: Boolean) { value = v }
fun MutableLongState.getExitHintAt(): Long = longValue
fun MutableLongState.setExitHintAt(v: Long) { longValue = v }
fun MutableState<Boolean>.isPlayerFullscreen(): Boolean = value
fun MutableState<Boolean>.setPlayerFullscreen(v: Boolean) { value = v }
fun MutableState<Boolean>.setExitHintVisible(v: Boolean) { value = v }
fun MutableState<Boolean>.setPlayerExitHintVisible(v: Boolean) { value = v }
/**
 * The count is stored as a primitive `Int`; this setter does no range check.
 */
fun MutableIntState.getBlockedHintCount(): Int = intValue
fun MutableIntState.setBlockedHintCount(v: Int) { intValue = v }
