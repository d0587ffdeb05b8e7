/*
 * Callback taking a market and a locale string, which rewrites only those two settings fields and
 * reapplies the result.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import app.tv.SettingsRepository
import app.tv.UserSettings
import app.repo.ContentRepository

internal class ReportErrorAction(private val installState: MutableState<UserSettings>,
    private val settingsRepository: SettingsRepository,
    private val contentRepository: ContentRepository,
    ) : (String, String) -> Unit {
    override fun invoke(m: String, loc: String) {
        // Copies the current settings with intlMarket and intlLocale replaced, keeping all other
        // fields, then runs applySettings.
        applySettings(settingsRepository, contentRepository, installState,
            getInstallStep(installState).let { it.copy(it.decoderMode, it.isAutoNext, it.danmaku, m, loc) })
    }
}
