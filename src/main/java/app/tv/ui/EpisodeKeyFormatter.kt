/*
 * Keys episodes by id alone, so duplicate ids would clash as lazy-list keys.
 */
package app.tv.ui

import app.tv.EpisodeItem

object EpisodeKeyFormatter {
    fun format(index: Int, episode: EpisodeItem): String {
        return episode.id
    }
}
