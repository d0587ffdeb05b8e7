/*
 * Adapts an index to itemContent by passing that row of episodes; out-of-range indexes throw.
 */
package app.tv.ui

import app.tv.EpisodeItem

class EpisodeIndexedMapper(
    private val itemContent: (Int, List<EpisodeItem>) -> Any?,
    private val rows: List<List<EpisodeItem>>,
) {
    fun mapEpisode(index: Int): Any? = itemContent(index, rows[index])
}
