/*
 * Gives every index a null content type after reading the item, so an out-of-range index throws.
 */
package app.tv.ui

import app.tv.EpisodeItem

class ItemContentTypeLambda(
    private val items: List<EpisodeItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(index)

    fun contentType(index: Int): Any? {
        items[index]
        return null
    }
}
