/*
 * Turns an (index, episode) key function into the per-index key lambda that lazy lists expect.
 */
package app.tv.ui

import app.tv.EpisodeItem

class ItemKeyLambda(
    private val content: (Int, EpisodeItem) -> Any,
    private val items: List<EpisodeItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index)

    fun key(index: Int): Any = content(index, items[index])
}
