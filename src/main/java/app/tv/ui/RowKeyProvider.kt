/*
 * The key is the author, or id:contentHash when the author is blank, followed by _index. For
 * example, author x at index 2 gives x_2.
 */
package app.tv.ui

import app.repo.TvReviewRow

private object RowKeyProvider : (Int, TvReviewRow) -> String {
    override fun invoke(
        index: Int,
        row: TvReviewRow,
    ): String = "${row.author.ifBlank { "${row.id}:${row.content.hashCode()}" }}_$index"
}
