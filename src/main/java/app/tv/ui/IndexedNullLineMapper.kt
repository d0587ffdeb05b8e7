/*
 * Gives every line the same null content type, but still fails on an index outside the list.
 */
package app.tv.ui

import app.anime.PlaybackLine

internal class IndexedNullLineMapper(
    private val lines: List<PlaybackLine>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type; the lookup still checks the index.
        lines[index]
        return null
    }
}
