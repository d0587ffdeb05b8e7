/*
 * Builds tag item keys, so id "a" at index 2 gives "tag_a_2"; the index keeps repeated ids
 * distinct.
 */
package app.tv.ui

import app.anime.BrowseTag

object TagKeyFactory {
    fun makeTagKey(index: Int, tag: BrowseTag): Any {
        return "tag_" + tag.id + "_" + index
    }
}
