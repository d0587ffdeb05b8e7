/*
 * Turns a danmaku-settings callback into a full-settings callback. Each new DanmakuSettings
 * replaces only the danmaku field of a copy of the settings captured at construction, and that
 * copy goes to onNext. All other fields keep the captured values.
 */
package app.tv.ui

import app.tv.DanmakuSettings
import app.tv.UserSettings

class NextItemCallback(
    private val onNext: Function1<UserSettings, Unit>,
    private val settings: UserSettings,
) : Function1<DanmakuSettings, Unit> {
    override fun invoke(p1: DanmakuSettings) {
        emitNext(p1)
    }

    private fun emitNext(next: DanmakuSettings) {
        onNext(settings.copy(settings.decoderMode, settings.isAutoNext, next, settings.intlMarket, settings.intlLocale))
    }
}
