/*
 * Reports whether the given coroutine scope is still active; it returns false once that scope's
 * job is cancelled or completed.
 */
package app.tv.cinema

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class IsCinemaActiveProvider(
    private val resumeActionsRunnerScope: CoroutineScope,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return onChecked()
    }

    fun onChecked(): Boolean {
        return resumeActionsRunnerScope.isActive
    }
}
