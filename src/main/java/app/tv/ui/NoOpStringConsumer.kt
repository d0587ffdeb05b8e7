/*
 * A string consumer that ignores its input, used where a callback is required.
 */
package app.tv.ui

/** 默认空实现。 */
internal object NoOpStringConsumer : (String) -> Unit {
    override fun invoke(txt: String) { }
}
