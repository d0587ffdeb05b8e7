package app.tv.ui

import app.anime.CategoryItem

/** Stable lazy-list key for a channel pill. */
internal fun itemKey(
    index: Int,
    ch: CategoryItem,
): String = "ch_${ch.id}_$index"
