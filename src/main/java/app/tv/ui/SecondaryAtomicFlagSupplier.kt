/*
 * Same as AtomicFlagSupplier: reads the wrapped AtomicBoolean afresh on every call.
 */
package app.tv.ui

import java.util.concurrent.atomic.AtomicBoolean

private class SecondaryAtomicFlagSupplier(
    private val flag: AtomicBoolean,
) : () -> Boolean {
    override fun invoke(): Boolean = flag.get()
}
