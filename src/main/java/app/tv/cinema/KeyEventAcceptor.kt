/*
 * Unwraps a Compose key event to its native Android event, which accept ignores; it always returns
 * true.
 */
package app.tv.cinema

import android.view.KeyEvent
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

// Consumes every key event it receives.
internal object KeyEventAcceptor : (ComposeKeyEvent) -> Boolean {
    override fun invoke(event: ComposeKeyEvent): Boolean = accept(event.nativeKeyEvent)

    fun accept(event: KeyEvent): Boolean = true
}
