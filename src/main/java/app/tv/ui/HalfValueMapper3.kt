/*
 * Halves an integer with truncating division: 7 gives 3, -7 gives -3.
 */
package app.tv.ui

object HalfValueMapper3 : (Int) -> Int {
    override fun invoke(value: Int): Int = halve(value)

    fun halve(value: Int): Int = value / 2
}
