/*
 * On disposal, clears the HostBridge listener by setting it to null.
 */
package app.tv.cinema

import androidx.compose.runtime.DisposableEffectResult
import app.host.HostBridge

internal class CleanupCallback : DisposableEffectResult {
    override fun dispose() {
        HostBridge.setListener(null)
    }
}
