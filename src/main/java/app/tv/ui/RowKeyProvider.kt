/*
 * The key is the id, or author:contentHash when the id is blank (as for comments), followed by
 * _index. For example, id r1 at index 2 gives r1_2.
 */
package app.tv.ui

import app.repo.TvReviewRow

internal object RowKeyProvider : (Int, TvReviewRow) -> String {
    override fun invoke(
        index: Int,
        row: TvReviewRow,
    ): String = "${row.id.ifBlank { "${row.author}:${row.content.hashCode()}" }}_$index"
}
