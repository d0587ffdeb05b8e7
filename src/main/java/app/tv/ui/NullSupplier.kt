/*
 * A zero-argument function object whose every call yields no tracker.
 */
package app.tv.ui

object NullSupplier : () -> FocusOwnerTracker? {
    override fun invoke(): FocusOwnerTracker? = null
}
