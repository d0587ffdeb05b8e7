/*
 * Exposes an AtomicBoolean as a function that returns its current value on each call.
 */
package app.tv.ui

import java.util.concurrent.atomic.AtomicBoolean

private class AtomicFlagSupplier(
    private val flag: AtomicBoolean,
) : () -> Boolean {
    override fun invoke(): Boolean = flag.get()
}
