/*
 * Builds a key from the pair's first element and the index, e.g. first "a" at 3 gives "a_3".
 */
package app.tv.ui

object PairKeyFormatter : (Int, Pair<Any, Any>) -> Any {
    private fun formatPairKey(i: Int, pair: Pair<Any, Any>): String = pair.first.toString() + "_" + i

    override fun invoke(p1: Int, p2: Pair<Any, Any>): Any {
        return formatPairKey(p1, p2)
    }
}
