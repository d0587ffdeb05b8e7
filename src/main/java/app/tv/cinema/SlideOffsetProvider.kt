/*
 * Returns the fixed constructor offset for every input and ignores the argument.
 */
package app.tv.cinema

internal class SlideOffsetProvider(private val offset: Int) : (Int) -> Int {
    override fun invoke(index: Int): Int = offset
}
