/*
 * Writes stepIndex into the shared systemInstallerCompleted counter through setStepIndex.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState

internal suspend fun DismissInstallerCoroutine(
    stepIndex: Int,
    systemInstallerCompleted: MutableIntState,
) {
    systemInstallerCompleted.setStepIndex(stepIndex)
}
