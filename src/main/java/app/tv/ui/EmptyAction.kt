/*
 * Shared no-op callback; invoking it does nothing.
 */
package app.tv.ui

private object EmptyAction : () -> Unit {
    override fun invoke() {}
}
