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

class CatalogItemContent2(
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
            // Bits the caller already set are left alone; only unset bits are filled from the
            // composer's own comparison.
            i1 = i1 or if (composer.changed(scope)) 4 else 2
        }
        if ((i1 and 112) == 0) {
            i1 = i1 or if (composer.changed(i)) 32 else 16
        }
        // When neither argument changed and the composer may skip, the earlier output of this cell
        // stays in place.
        if ((i1 and 731) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, i1, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            val label = items[i]
            composer.startReplaceGroup(-1348381129)
            // Comparison ignores case, so the text "News" marks the pill labelled "NEWS" as
            // selected.
            val selected = getText(first).equals(label, ignoreCase = true)
            composer.startReplaceGroup(1619075463)
            // Using or instead of || makes every changed call run, so each input's current value
            // is stored for the next comparison.
            val changed = composer.changed(query) or composer.changed(holder) or composer.changed(first) or
                composer.changed(second) or composer.changed(third) or composer.changed(fourth) or
                composer.changed(index) or composer.changed(label)
            var action = composer.rememberedValue()
            // The action is rebuilt on first composition, when the slot is Composer.Empty, or when
            // the label or any captured state changed; otherwise the stored instance is used
            // again.
            if (changed || action === Composer.Empty) {
                action = CatalogRowCommit2(label, holder, query, first, second, third, fourth, index)
                composer.updateRememberedValue(action)
            }
            composer.endReplaceGroup()
            // Every pill gets the same nextAction as its next-focus callback.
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
