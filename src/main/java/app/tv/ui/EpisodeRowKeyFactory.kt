/*
 * Keys a row by position and first episode id, e.g. ep_row_2_ when row 2 is empty.
 */
package app.tv.ui

import app.tv.EpisodeItem

object EpisodeRowKeyFactory {
    fun formatRowKey(
        index: Int,
        row: List<EpisodeItem>,
    ): Any = "ep_row_${index}_${row.firstOrNull()?.id.orEmpty()}"
}
