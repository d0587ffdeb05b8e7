/*
 * Keys a comment by its id, or by author and content hash when the id is blank, followed by the
 * index.
 */
package app.tv.ui

import app.repo.CommentRow

internal object RowKeyFactory : (Int, CommentRow) -> Any {
    override fun invoke(
        index: Int,
        item: CommentRow,
    ): Any = "${item.id.ifBlank { "${item.author}:${item.content.hashCode()}" }}_$index"
}
