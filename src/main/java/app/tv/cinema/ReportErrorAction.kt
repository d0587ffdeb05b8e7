/*
 * Callback taking a market and a locale string, which rewrites only those two settings fields and
 * reapplies the result.
 */
package app.tv.cinema

import androidx.compose.runtime.MutableState
import com.eldetor.tv.core.TvSettingsStore
import com.eldetor.tv.core.TvUserSettings
import com.eldetor.tv.data.TvRepository

private class ReportErrorAction(private val installState: MutableState<TvUserSettings>,
    private val settingsRepository: TvSettingsStore,
    private val contentRepository: TvRepository,
    ) : (String, String) -> Unit {
    override fun invoke(m: String, loc: String) {
        // Copies the current settings with intlMarket and intlLocale replaced, keeping all other
        // fields, then runs applySettings.
        applySettings(settingsRepository, contentRepository, installState,
            getInstallStep(installState).copy(intlMarket = m, intlLocale = loc))
    }
}
