/*
 * A disposal handle that hands its stored value back to the tracker's releaseOwner when disposed.
 */
package app.tv.ui

import androidx.compose.runtime.DisposableEffectResult

class DeferredCall(
    private val tracker: FocusOwnerTracker,
    private val value: Any?
) : DisposableEffectResult {
    override fun dispose() {
        tracker.releaseOwner(value)
    }
}
