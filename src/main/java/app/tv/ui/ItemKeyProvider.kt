/*
 * Returns null for every index after reading items[index], which throws when the index is out of
 * range.
 */
package app.tv.ui

import app.repo.CommentRow

internal class ItemKeyProvider(
    private val items: List<CommentRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
