/*
 * Formats an area list key from the area and its index, so duplicate areas stay distinct: "A" at 0
 * and at 3 gives area_A_0 and area_A_3.
 */
package app.tv.ui

import kotlin.jvm.functions.Function2

/** Builds the lazy list key of an area entry. */
internal object AreaKeyFormatter : Function2<Int, String, String> {
    override fun invoke(index: Int, area: String): String = "area_${area}_${index}"
}
