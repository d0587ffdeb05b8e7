/*
 * Adapts applySettings to a one-argument settings callback by binding both stores and the settings
 * state holder at construction time.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import com.eldetor.tv.core.TvSettingsStore
import com.eldetor.tv.core.TvUserSettings
import com.eldetor.tv.data.TvRepository

internal class ApplySettingsAction(
    private val settingsRepository: TvSettingsStore,
    private val contentRepository: TvRepository,
    private val state: MutableState<TvUserSettings>,
) : (TvUserSettings) -> Unit {
    /**
     * Forwards the incoming settings and the three captured references unchanged, so the caller
     * only supplies the new value.
     */
    override fun invoke(settings: TvUserSettings) {
        applySettings(settingsRepository, contentRepository, state, settings)
    }
}
