/*
 * Builds genre keys, e.g. index 3 of "x" gives "genre_x_3".
 */
package app.tv.ui

internal val GenreItemKey: (Int, String) -> Any = { index, g ->
    "genre_${g}_$index"
}
