/*
 * Keys episodes by id and index, e.g. "ep1" at 2 gives "ep1_2", so duplicate ids cannot clash as lazy-list keys.
 */
package app.tv.ui

import app.tv.EpisodeItem

object EpisodeItemKeyFormatter {
    fun format(index: Int, episode: EpisodeItem): String {
        return "${episode.id}_$index"
    }
}
