/*
 * Negates, then halves toward zero: 3 gives -1, -3 gives 1.
 */
package app.tv.ui

class NegativeHalfMapper4 : Function1<Int, Int> {
    override fun invoke(p1: Int): Int {
        return -p1 / 2
    }
}
