/*
 * Offset lambda that ignores its argument and always returns the constructor offset.
 */
package app.tv.cinema

internal class FadeOffsetProvider(private val offset: Int) : (Int) -> Int {
    override fun invoke(index: Int): Int = offset
}
