/*
 * Formats a channel list key from the channel id and its index, so id "7" at index 2 gives
 * dch_7_2.
 */
package app.tv.ui

import app.anime.CategoryItem
import kotlin.jvm.functions.Function2

/** Builds the lazy list key of a channel entry. */
internal object ChannelKeyFormatter : Function2<Int, CategoryItem, String> {
    override fun invoke(index: Int, ch: CategoryItem): String =
        "dch_${ch.id}_${index}"
}
