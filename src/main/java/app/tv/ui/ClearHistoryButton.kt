package app.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.tv.ContentType
import app.tv.SettingsRepository

class ClearHistoryButton(
    val nextFocus: Function0<Unit>,
    val repository: SettingsRepository,
    val type: ContentType,
    val history: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The click action is built afresh each time this body runs rather than remembered, so
        // it always holds the current repository, type and history.
        TvFilterPill(
            label = "清除历史",
            selected = false,
            onClick = ClearHistoryAction(repository, type, history),
            onFocused = nextFocus,
        )
    }
}
