package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.tv.ContentType
import app.tv.SettingsRepository
import kotlin.jvm.internal.Lambda

class ClearHistoryButton(
    val nextFocus: Function0<Unit>,
    val repository: SettingsRepository,
    val type: ContentType,
    val history: MutableState<Any?>,
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
        // The body is skipped only when the change flags report nothing new and the composer
        // allows skipping; otherwise the pill is composed again.
        if ((i and 0x51) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(733147488, i, -1, "com.example.tv.ui.TvSearchView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvCatalogSearchSettings.kt:745)")
            }
            // The click action is built afresh each time this body runs rather than remembered, so
            // it always holds the current repository, type and history.
            TvFilterPill(
                label = "清除历史",
                selected = false,
                onClick = ClearHistoryAction(repository, type, history),
                modifier = null,
                nextFocus = nextFocus,
                composer = composer,
                changed = 54,
                default = 8,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
