/*
 * Adapts applySettings to a one-argument settings callback by binding both stores and the settings
 * state holder at construction time.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.SettingsRepository
import app.tv.UserSettings
import app.repo.ContentRepository

internal class ApplySettingsAction(
    private val settingsRepository: SettingsRepository,
    private val contentRepository: ContentRepository,
    private val state: MutableState<UserSettings>,
) : (UserSettings) -> Unit {
    /**
     * Forwards the incoming settings and the three captured references unchanged, so the caller
     * only supplies the new value.
     */
    override fun invoke(settings: UserSettings) {
        applySettings(settingsRepository, contentRepository, state, settings)
    }
}
