/*
 * Returns null for every index once rows[index] succeeds; out-of-range indexes throw first.
 */
package app.tv.ui

import app.tv.EpisodeItem

class EpisodeNullKeyLambda(
    private val rows: List<List<EpisodeItem>>,
) {
    // Looks up the row but never assigns a content type.
    fun episodeKey(index: Int): Any? = rows[index].let { null }
}
