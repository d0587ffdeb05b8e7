package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda
import platform.ContextHolder

class CatalogItemContent(
    val items: List<String>,
    val query: MutableState<Any?>,
    val holder: ContextHolder,
    val first: MutableState<Any?>,
    val second: MutableState<Any?>,
    val third: MutableState<Any?>,
    val fourth: MutableState<Any?>,
    val index: MutableIntState,
    val nextAction: Function0<Unit>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int,
    ): Unit {
        var i1 = i1
        // Mark the scope and index arguments as changed or unchanged for skipping.
        if ((i1 and 14) == 0) {
            // These bits are filled in only when the caller left them unset, so a value the caller
            // already supplied is kept.
            i1 = i1 or if (composer.changed(scope)) 4 else 2
        }
        if ((i1 and 112) == 0) {
            i1 = i1 or if (composer.changed(i)) 32 else 16
        }
        // With both arguments unchanged and skipping allowed, the cell keeps its previous output.
        if ((i1 and 731) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, i1, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            val label = items[i]
            composer.startReplaceGroup(-1854604769)
            // Case is ignored: text "Drama" selects the pill labelled "drama".
            val selected = getText(first).equals(label, ignoreCase = true)
            composer.startReplaceGroup(355819493)
            // The checks are joined with or rather than ||, so every changed call runs and records
            // its current value for the next comparison.
            val changed = composer.changed(query) or composer.changed(holder) or composer.changed(first) or
                composer.changed(second) or composer.changed(third) or composer.changed(fourth) or
                composer.changed(index) or composer.changed(label)
            var action = composer.rememberedValue()
            // A click action is built on first composition, when the slot still holds
            // Composer.Empty, or when any captured state or the label changed; otherwise the
            // remembered instance is reused.
            if (changed || action === Composer.Empty) {
                action = CatalogRowCommit(label, holder, query, first, second, third, fourth, index)
                composer.updateRememberedValue(action)
            }
            composer.endReplaceGroup()
            // nextAction becomes the next-focus callback of every pill in the list.
            TvFilterPill(
                label = label,
                selected = selected,
                onClick = action as Function0<Unit>,
                modifier = null,
                nextFocus = nextAction,
                composer = composer,
                changed = 0,
                default = 8,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
