package app.tv.ui

import androidx.compose.runtime.MutableState
import app.tv.ContentType
import app.tv.SettingsRepository
import kotlin.jvm.internal.Lambda

class ClearHistoryAction(
    val repository: SettingsRepository,
    val type: ContentType,
    val history: MutableState<List<String>>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        repository.clearSearchHistory(type)
        setSearchHistory(history, emptyList())
    }
}
