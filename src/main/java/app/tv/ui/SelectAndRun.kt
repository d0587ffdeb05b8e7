/*
 * Records index in indexState through setPositionValue, then calls onRun, so the position is set
 * before the action runs.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState

internal class SelectAndRun(private val index: Int, private val onRun: () -> Unit, private val indexState: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        setPositionValue(indexState, index)
        onRun()
    }
}
