/*
 * Gives the cinema pieces plain getters and setters over the root's MutableState and
 * MutableIntState holders, plus one focus helper. Each setter assigns the value it receives and
 * each getter returns the current value, so a write triggers recomposition of every reader. Only
 * getUpdateInfo2 and currentSeries cast what they read. requestContentFocus asks
 * FocusTargetResolver to try two requesters and reports whether either took focus.
 */
package app.tv.cinema

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.repo.MemberAccount
import androidx.compose.ui.focus.FocusRequester
import app.tv.ChannelAvailability
import app.tv.FocusTarget
import app.tv.FocusTargetResolver
import app.tv.ContentType
import app.tv.ForceUpdateUiState

// Reads and writes of the root's shared states, under the names the cinema pieces call.

fun setDismissed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * No type check is made here; a getter that later casts this state, such as getUpdateInfo2, throws
 * if an unexpected type was stored.
 */
fun setPrimaryItem(state: MutableState<Any?>, value: Any?) { state.value = value }
/**
 * Unchecked cast: it throws if the state holds null or anything other than a ChannelAvailability.
 * The root seeds this state with all three channels enabled, so it is never null there.
 */
fun getUpdateInfo2(state: MutableState<Any?>): ChannelAvailability = state.value as ChannelAvailability
fun getInstallPlan(state: MutableState<ContentType>): ContentType = state.value
fun setInstallPlan(state: MutableState<ContentType>, value: ContentType) { state.value = value }

/**
 * This extension pair reads and replaces the update screen's whole ForceUpdateUiState; callers
 * build the new state, for example through UpdateStateReducer.
 */
fun MutableState<ForceUpdateUiState>.getDeviceState(): ForceUpdateUiState = value
fun MutableState<ForceUpdateUiState>.setDeviceStateValue(state: ForceUpdateUiState) { value = state }

/**
 * These generic setters accept any MutableState, so the value's type is checked only at compile
 * time against the state's type parameter.
 */
fun <T> setInstallResult(state: MutableState<T>, value: T) { state.value = value }
fun <T> setSubtitle(state: MutableState<T>, value: T) { state.value = value }
fun setResumed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun markFinished(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun applyUpdateInfo(state: MutableState<Any?>, value: Any?) { state.value = value }
fun <T> setSessionRequest(state: MutableState<T>, value: T) { state.value = value }

fun getErrorMessage(state: MutableState<String>): String = state.value
fun setRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun setLoadStateValue(state: MutableState<MemberAccount>, value: MemberAccount) { state.value = value }
/**
 * Reads intValue directly, so the Int is not boxed.
 */
fun getRetryCount(state: MutableIntState): Int = state.intValue
fun setAttempts(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * Null is a valid value here and clears the message.
 */
fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Moves focus from the sidebar into the screen: its entry point, else the content-type capsule.
 * Marks the content as focused when either takes focus.
 */
fun requestContentFocus(
    focusScope: BoxScope,
    primaryRequester: FocusRequester,
    secondaryRequester: FocusRequester,
    pendingState: MutableState<Boolean>,
): Boolean {
    // Each attempt is wrapped in runCatching, so a requester that is not attached to any node,
    // which makes requestFocus throw in Compose, counts as a failed attempt instead of crashing
    // the key handler.
    val target = FocusTargetResolver.INSTANCE.resolveContentOrCapsule(
        { runCatching { primaryRequester.requestFocus() }.isSuccess },
        { runCatching { secondaryRequester.requestFocus() }.isSuccess },
    )
    // NONE means neither requester took focus; pendingState keeps its old value and the caller
    // gets false.
    if (target == FocusTarget.NONE) return false
    // The flag is set only after focus has actually moved, so it never claims focus the content
    // does not have.
    pendingState.value = true
    return true
}

fun getUpdateStatusState(state: MutableState<ContentType>): ContentType = state.value
fun getInstallStep(state: MutableState<app.tv.UserSettings>): app.tv.UserSettings = state.value
fun getDeviceInfo2(state: MutableState<MemberAccount>): MemberAccount = state.value
/**
 * The bound allows a nullable MemberAccount state as well as a non-null one.
 */
fun <T : MemberAccount?> setDeviceInfo2(state: MutableState<T>, value: T) { state.value = value }
fun getInstallLog(state: MutableState<String>): String = state.value
fun getUpdateResult(state: MutableState<app.tv.UpdateEvaluation?>): app.tv.UpdateEvaluation? = state.value
fun getProgressPercent(state: MutableIntState): Int = state.intValue
fun setProgressPercent(state: MutableIntState, value: Int) { state.intValue = value }
/**
 * The root clears this message after 2.5 s, so each call shows one toast.
 */
fun <T : String?> showMessage(state: MutableState<T>, value: T) { state.value = value }
fun MutableState<Boolean>.setRetryable(value: Boolean) { this.value = value }
fun MutableIntState.setStepIndex(value: Int) { intValue = value }
/**
 * Returns the account itself, not a flag.
 */
fun getUpdateInfo2Flag(state: MutableState<MemberAccount>): MemberAccount = state.value
fun setUpdateStatus(state: MutableState<ContentType>, value: ContentType) { state.value = value }
