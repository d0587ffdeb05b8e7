/*
 * Runs the click action read from the state, if present, then reports true.
 */
package app.tv.ui

import C.E1_2

class ForwardInvoker(private val state: E1_2) : () -> Boolean {
    override fun invoke(): Boolean {
        TvComponents.readOnClickAction(state)?.invoke()
        return true
    }
}
