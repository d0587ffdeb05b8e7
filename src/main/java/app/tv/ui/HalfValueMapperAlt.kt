/*
 * Maps an integer to half its value, truncating toward zero: 5 becomes 2.
 */
package app.tv.ui

object HalfValueMapperAlt : (Int) -> Int {
    override fun invoke(value: Int): Int = halve(value)

    fun halve(value: Int): Int = value / 2
}
