/*
 * A zero-argument function object whose every call returns true.
 */
package app.tv.ui

object AlwaysTrueSupplier : () -> Boolean {
    override fun invoke(): Boolean = true
}
