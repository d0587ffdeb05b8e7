/*
 * Flips the decoder mode in a copy of the settings and reports the copy through onSettingsChanged.
 */
package app.tv.ui

import app.tv.DecoderMode
import app.tv.UserSettings

class ToggleHardwareDecoding(
    private val settings: UserSettings,
    private val onSettingsChanged: (UserSettings) -> Unit,
) : () -> Unit {

    override fun invoke() {
        val current = settings.decoderMode
        // AUTO_HARDWARE becomes FORCE_SOFTWARE and every other mode becomes AUTO_HARDWARE. Because
        // settings is fixed at construction, repeated calls on one instance always produce the
        // same result.
        val next = if (current == DecoderMode.AUTO_HARDWARE) DecoderMode.FORCE_SOFTWARE else DecoderMode.AUTO_HARDWARE
        onSettingsChanged(settings.copy(next, settings.isAutoNext, settings.danmaku, settings.intlMarket, settings.intlLocale))
    }
}
