/*
 * Runs the click action read from the state, if present, then reports true.
 */
package app.tv.ui

import androidx.compose.runtime.State

class ForwardInvoker(private val state: State<(() -> Unit)?>) : () -> Boolean {
    override fun invoke(): Boolean {
        readOnClickAction(state)?.invoke()
        return true
    }
}
