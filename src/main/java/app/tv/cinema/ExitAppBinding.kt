/*
 * Wraps exitAppCleanly as a no-argument callback, passing the same exit callback, hint state, both
 * jobs and cleanup state that UpdateStateMachine passes for its ExitApp action.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class ExitAppBinding(
    private val onExit: () -> Unit,
    private val exitHintVisible: MutableState<Boolean>,
    private val exitHintAt: MutableLongState,
    private val checkJob: MutableState<Job?>,
    private val downloadJob: MutableState<Job?>,
    private val cleanupState: MutableState<Any?>,
) : () -> Unit {
    override fun invoke() {
        exitAppCleanly(onExit, exitHintVisible, exitHintAt, checkJob, downloadJob, cleanupState)
    }
}
