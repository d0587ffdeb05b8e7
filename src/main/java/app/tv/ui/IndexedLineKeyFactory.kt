/*
 * Keys a line by id and position, so id "a" at index 2 gives "a_2" and repeated ids stay distinct.
 */
package app.tv.ui

import app.anime.PlaybackLine

internal object IndexedLineKeyFactory : (Int, PlaybackLine) -> Any {
    override fun invoke(
        index: Int,
        item: PlaybackLine,
    ): Any = "${item.id}_$index"
}
