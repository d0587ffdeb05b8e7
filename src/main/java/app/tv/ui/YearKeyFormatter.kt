/*
 * Formats a year list key from the year followed by its index, so repeated years still get
 * distinct keys.
 */
package app.tv.ui

import kotlin.jvm.functions.Function2

/** Builds the lazy list key of a year entry. */
internal object YearKeyFormatter : Function2<Int, Int, String> {
    override fun invoke(index: Int, year: Int): String = "year_${year}_${index}"
}
