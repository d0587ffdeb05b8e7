/*
 * Shared no-op callback; invoking it does nothing.
 */
package app.tv.ui

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
