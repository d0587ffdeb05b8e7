/*
 * Turns an (index, row) content lambda into an index-only function by looking up items[index].
 */
package app.tv.ui

import app.repo.CommentRow

internal class ItemsIndexed(
    private val content: (Int, CommentRow) -> Any,
    private val items: List<CommentRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = content(index, items[index])
}
