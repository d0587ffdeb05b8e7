/*
 * Turns a list index into an item key by passing the index and that line to keyFactory; an index
 * outside lines throws.
 */
package app.tv.ui

import app.anime.PlaybackLine

internal class IndexedLineMapper(
    private val keyFactory: (Int, PlaybackLine) -> Any,
    private val lines: List<PlaybackLine>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFactory(index, lines[index])
}
