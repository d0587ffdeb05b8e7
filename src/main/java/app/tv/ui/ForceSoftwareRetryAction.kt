/*
 * Retries playback with forced software decoding. It captures the current position, clears source,
 * data, priority and mode, and stores the position. It then reports a copy of the settings with
 * decoderMode set to FORCE_SOFTWARE. Only when no track JSON is held does it also mark a
 * ManualRetry and increment the retry counter.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.playback.DownloadTrigger
import app.tv.DecoderMode
import app.tv.UserSettings
import androidx.media3.exoplayer.ExoPlayer
import app.tv.ui.LayoutBridge.computePositionDefault
import app.tv.ui.LayoutBridge.getIndex
import app.tv.ui.LayoutBridge.getTrackJson
import app.tv.ui.LayoutBridge.seekTo
import app.tv.ui.LayoutBridge.setMode
import app.tv.ui.LayoutBridge.setPriority
import app.tv.ui.LayoutBridge.setSelectedIndex
import app.tv.ui.LayoutBridge.updateSource
import app.tv.ui.LayoutBridge.writeDataItem
import app.tv.ui.LayoutBridge.writeTrack

/**
 * 强制软解重试：写入软解选项并刷新片源。
 */
internal class ForceSoftwareRetryAction(
    private val onSettings: (UserSettings) -> Unit,
    private val settings: UserSettings,
    private val progress: TvProgressTracker,
    private val playbackState: MutableState<ExoPlayer?>,
    private val retryTracker: State<*>,
    private val positionState: MutableLongState,
    private val sourceState: MutableState<*>,
    private val dataState: MutableState<*>,
    private val priorityState: MutableIntState,
    private val modeState: MutableIntState,
    private val trackState: MutableState<*>,
    private val triggerState: MutableState<DownloadTrigger?>,
    private val retryCount: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The position is read before the resets so it describes the playback being abandoned.
        val position = computePositionDefault(progress, playbackState, retryTracker, positionState)
        updateSource(sourceState, null)
        writeDataItem(dataState, null)
        setPriority(priorityState, 0)
        setMode(modeState, 0)
        seekTo(positionState, position)
        // copy keeps every other setting unchanged; only decoderMode is replaced.
        onSettings(settings.copy(DecoderMode.FORCE_SOFTWARE, settings.isAutoNext, settings.danmaku, settings.intlMarket, settings.intlLocale))
        // When a track is present, the trigger and counter are left untouched and only the
        // settings change is reported.
        if (getTrackJson(trackState) == null) {
            writeTrack(triggerState, DownloadTrigger.ManualRetry)
            setSelectedIndex(retryCount, getIndex(retryCount) + 1)
        }
    }
}
