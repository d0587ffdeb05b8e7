/*
 * Each call writes the content type given at construction into statusState through
 * setUpdateStatus, whatever was selected before.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.ContentType

internal class SetSelectedItemAction(
    private val item: ContentType,
    private val statusState: MutableState<ContentType>
) : () -> Unit {
    override fun invoke() {
        setUpdateStatus(statusState, item)
    }
}
