/*
 * Halves an integer, truncating toward zero: 9 gives 4, -9 gives -4.
 */
package app.tv.ui

class HalfValueMapper2 : Function1<Int, Int> {
    override fun invoke(p1: Int): Int {
        return p1 / 2
    }
}
