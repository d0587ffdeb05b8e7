/*
 * Returns null for every index, but only after indexing items, which throws when out of range.
 */
package app.tv.ui

import app.tv.EpisodeGroup

class NullKeyLambda(
    private val items: List<EpisodeGroup>,
) {
    // Looks up the item but never assigns a content type.
    fun itemKey(index: Int): Any? = items[index].let { null }
}
