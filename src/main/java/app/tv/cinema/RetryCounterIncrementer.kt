/*
 * Bumps a shared refresh tick by one per call, e.g. 4 becomes 5, so readers observe a change.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableIntState

internal class RetryCounterIncrementer(
    private val refreshTick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        onRefresh()
    }

    fun onRefresh() {
        refreshTick.intValue = refreshTick.intValue + 1
    }
}
