/*
 * Forwards the row's id to onClick only when enabled is true; otherwise the click does nothing.
 */
package app.tv.ui

import app.repo.CommentRow

internal class RowClickAction(
    private val enabled: Boolean,
    private val onClick: (String) -> Unit,
    private val row: CommentRow,
) : () -> Unit {
    override fun invoke() {
        if (enabled) {
            onClick(row.id)
        }
    }
}
