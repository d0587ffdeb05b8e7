/*
 * Negates, then halves toward zero: 5 gives -2, -5 gives 2.
 */
package app.tv.ui

class NegativeHalfMapper3 : Function1<Int, Int> {
    override fun invoke(p1: Int): Int {
        return -p1 / 2
    }
}
