/*
 * A retry click handler that resets the stored item count, then runs onRetry, or runs onFallback
 * when onRetry is null.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState

class LoadMoreRetryAction(
    private val onRetry: (() -> Unit)?,
    private val onFallback: (() -> Unit)?,
    private val count: MutableIntState
) : Function0<Unit> {
    override fun invoke() {
        // -1 never equals a list size, so the next size check fires again
        count.intValue = -1
        if (onRetry != null) onRetry.invoke() else {
            onFallback?.invoke()
        }
    }
}
