/*
 * Calls onChanged once per new list size, and only while flagA is set and flagB, flagC and flagD
 * are clear; it records the size first.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState

suspend fun GridScrollEffect(
    flagA: Boolean,
    flagB: Boolean,
    flagC: Boolean,
    flagD: Boolean,
    items: List<*>,
    onChanged: () -> Unit,
    lastItemCount: MutableIntState
) {
    if (flagA && !flagB && !flagC && !flagD && items.size != lastItemCount.intValue) {
        lastItemCount.intValue = items.size
        onChanged.invoke()
    }
}
