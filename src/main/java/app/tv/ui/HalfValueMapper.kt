/*
 * Halves an integer, truncating toward zero: 7 gives 3, -7 gives -3.
 */
package app.tv.ui

class HalfValueMapper : Function1<Int, Int> {
    override fun invoke(p1: Int): Int {
        return p1 / 2
    }
}
