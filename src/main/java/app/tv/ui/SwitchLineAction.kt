/*
 * Switches playback to another line. It computes the current position, clears source, data,
 * priority, mode, entries and name state, writes the position back and marks the trigger as
 * LineSwitch. It then records the episode in the repository using the state still held from the
 * old line, resets the playback tracker, shows a notice with the line's name and finally stores
 * the new line's id.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.anime.PlaybackLine
import app.playback.DownloadTrigger
import app.repo.ContentRepository
import androidx.media3.exoplayer.ExoPlayer
import app.tv.ui.LayoutBridge.computePositionDefault
import app.tv.ui.LayoutBridge.getStatusMessage
import app.tv.ui.LayoutBridge.readNote
import app.tv.ui.LayoutBridge.seekTo
import app.tv.ui.LayoutBridge.setLabelAndIndex
import app.tv.ui.LayoutBridge.setMode
import app.tv.ui.LayoutBridge.setPriority
import app.tv.ui.LayoutBridge.setUrl
import app.tv.ui.LayoutBridge.updateSource
import app.tv.ui.LayoutBridge.updateSourceLabel
import app.tv.ui.LayoutBridge.writeDataItem
import app.tv.ui.LayoutBridge.writeEntries
import app.tv.ui.LayoutBridge.writeSummary
import app.tv.ui.LayoutBridge.writeTrack

/**
 * 切换播放线路：重置播放状态，记录新线路并提示。
 */
internal class SwitchLineAction(
    private val repository: ContentRepository,
    private val content: TvPlaybackLaunchRequest,
    private val line: PlaybackLine,
    private val progress: TvProgressTracker,
    private val playbackState: MutableState<ExoPlayer?>,
    private val retryTracker: State<*>,
    private val positionState: MutableLongState,
    private val sourceState: MutableState<*>,
    private val dataState: MutableState<*>,
    private val priorityState: MutableIntState,
    private val modeState: MutableIntState,
    private val entriesState: MutableState<*>,
    private val nameState: MutableState<*>,
    private val triggerState: MutableState<DownloadTrigger?>,
    private val summaryState: MutableState<*>,
    private val noteState: MutableState<String?>,
    private val statusState: MutableState<String?>,
    private val labelState: MutableState<String?>,
    private val indexState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The position is captured before any state is reset, so it reflects playback on the old
        // line.
        val position = computePositionDefault(progress, playbackState, retryTracker, positionState)
        updateSource(sourceState, null)
        writeDataItem(dataState, null)
        setPriority(priorityState, 0)
        setMode(modeState, 0)
        // Entries are replaced with an empty set rather than being cleared with null.
        writeEntries(entriesState, emptySet<String>())
        seekTo(positionState, position)
        updateSourceLabel(nameState, null)
        writeTrack(triggerState, DownloadTrigger.LineSwitch)
        // The summary is reset to an empty string, not null.
        writeSummary(summaryState, "")
        // getStatusMessage reads statusState before the update that stores the new url, so the
        // recorded episode uses the previous line's status.
        repository.recordEpisode(content.mode, readNote(noteState), getStatusMessage(statusState))
        repository.playbackTracker.reset()
        setLabelAndIndex(labelState, indexState, "已切换至 ${line.name}")
        // The new line id is written last, after the old value has been recorded.
        setUrl(statusState, line.id)
    }
}
