package app.tv.ui

/** Applies [key] to the genre at the given index. */
internal fun GenreItemContentLambda(
    key: (Int, String) -> Any,
    genres: List<String>,
): (Int) -> Any = { index: Int ->
    key(index, genres[index])
}
