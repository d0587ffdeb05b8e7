/*
 * Compose calls dispose when the owning DisposableEffect leaves composition or restarts on new
 * keys. That is the moment the observer is handed back to the owner's lifecycle.
 */
package app.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleObserver

// Detaches the observer from the owner's lifecycle when the effect is disposed.
class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
