/*
 * A content-type function that ignores its item and always returns null.
 */
package app.tv.ui

object NullFontLambda : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
