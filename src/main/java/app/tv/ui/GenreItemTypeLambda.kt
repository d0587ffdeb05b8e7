/*
 * For an out-of-range index, the genres lookup throws before null is returned.
 */
package app.tv.ui

internal fun GenreItemTypeLambda(genres: List<String>): (Int) -> Any? = { index: Int ->
    genres[index] // contentType: all genre pills share the null type
    null
}
