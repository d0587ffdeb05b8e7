/*
 * Every accessor casts an untyped holder to the type its name expects. A holder of the wrong type,
 * or a `null` where a non-null type is expected, throws at the read, while `write` stores anything
 * unchecked. The seek helpers form a pair. `dispatchStep` runs on each Left/Right press and moves
 * only the preview and the tracker. `bindControls` runs on key-up, issues the single
 * `player.seekTo` and resets the hold state so the next press starts fresh. `computeSeekTarget`
 * and `computePositionDefault` pick a resume position from the live player, then the tracker, then
 * the stored position.
 */
package app.tv.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.os.SystemClock
import androidx.media3.exoplayer.ExoPlayer
import app.tv.EpisodeItem
import app.tv.RapidTapDetector
import app.tv.GateResult
import org.json.JSONObject

/**
 * The player screen's shared state accessors. Every holder lives in TvPlayerScreen and is passed
 * to the pieces (key handler, listeners, panels, actions), which read and write it through these
 * members; the playback engine (startPlayback, createPlayer2, ...) is in TvPlayerEngine.kt.
 */
@Suppress("UNCHECKED_CAST")
object LayoutBridge {
    /**
     * The cast is erased at runtime, so this never fails here; a value of the wrong type only
     * throws later, when a typed reader such as `hasError` or `readPlayer` casts it.
     */
    private fun <T> write(state: MutableState<*>, value: T) {
        (state as MutableState<T>).value = value
    }

    // Player, overlay and gate.
    fun readPlayer(state: State<*>): ExoPlayer = state.value as ExoPlayer
    /**
     * A holder that contains `null` yields `null`, and one that contains any other type throws
     * `ClassCastException`.
     */
    fun readController(state: State<*>): GateResult? = state.value as GateResult?
    fun updateSource(state: MutableState<*>, value: Any?) = write(state, value)
    fun getPlayerOptions(state: State<*>): VisibilityMode = state.value as VisibilityMode
    fun setPlayerOptions(state: MutableState<*>, mode: VisibilityMode) = write(state, mode)

    // The interaction counter: every bump restarts the controls' auto-hide timer.
    fun noteUserInteraction(counter: MutableIntState) {
        // Only the change of value matters to the timer, so wrapping past `Int.MAX_VALUE` to a
        // negative number still counts as a bump.
        counter.intValue += 1
    }
    /**
     * This has no separate selection state; it is exactly one interaction bump.
     */
    fun clearSelection(counter: MutableIntState) = noteUserInteraction(counter)

    // Flags.
    fun hasError(state: State<*>): Boolean = state.value as Boolean
    /**
     * `as Boolean` throws when the holder contains `null` or a non-`Boolean`, so these holders
     * must be initialised with `true` or `false`.
     */
    fun isFavorite(state: State<*>): Boolean = state.value as Boolean
    fun isFlagSet(state: State<*>): Boolean = state.value as Boolean
    fun isLoading(state: State<*>): Boolean = state.value as Boolean
    fun isLoading2(state: State<*>): Boolean = state.value as Boolean
    fun isMuted(state: State<*>): Boolean = state.value as Boolean
    fun isEnabled(state: State<*>): Boolean = state.value as Boolean
    fun hasValue(state: State<*>): Boolean = state.value as Boolean
    fun isActive2(state: State<*>): Boolean = state.value as Boolean
    fun setActive(state: MutableState<*>, value: Boolean) = write(state, value)
    fun setBusy(state: MutableState<*>, value: Boolean) = write(state, value)
    fun setBufferingFlag(state: MutableState<*>, value: Boolean) = write(state, value)
    fun setEnabled(state: MutableState<*>, value: Boolean) = write(state, value)
    fun setFavorite(state: MutableState<*>, value: Boolean) = write(state, value)
    fun setFlagState(state: MutableState<*>, value: Boolean) = write(state, value)
    fun setLoading(state: MutableState<*>, value: Boolean) = write(state, value)
    fun setMutedFlag(state: MutableState<*>, value: Boolean) = write(state, value)

    // Strings.
    fun readUrl(state: State<*>): String = state.value as String? ?: ""
    fun readNote(state: State<*>): String? = state.value as String?
    fun readDescription(state: State<*>): String = state.value as String? ?: ""
    fun readString(state: State<*>): String = state.value as String? ?: ""
    fun readLabel(state: State<*>): String = state.value as String? ?: ""
    fun readFilter(state: State<*>): String = state.value as String? ?: ""
    fun readFlag(state: State<*>): String? = state.value as String?
    fun readTag(state: State<*>): String = state.value as String? ?: ""
    fun getStatusMessage(state: State<*>): String? = state.value as String?
    fun readCaption(state: State<*>): String? = state.value as String?
    fun writeCaption(state: MutableState<*>, value: String?) = write(state, value)
    fun setStatusMessage(state: MutableState<*>, value: String?) = write(state, value)
    fun setStringValue(state: MutableState<*>, value: String?) = write(state, value)
    fun setString(state: MutableState<*>, value: String?) = write(state, value)
    fun setLabel(state: MutableState<*>, value: String?) = write(state, value)
    fun setName2(state: MutableState<*>, value: String?) = write(state, value)
    fun updateSourceLabel(state: MutableState<*>, value: String?) = write(state, value)
    fun setUrl(state: MutableState<*>, value: String?) = write(state, value)
    fun writeSummary(state: MutableState<*>, value: String?) = write(state, value)

    // A toast: the message and a revision counter, so the same text shown twice still reappears.
    fun setLabelAndIndex(label: MutableState<*>, revision: MutableIntState, message: String) {
        // The message is written first and the revision bumped after, so a repeated text such as
        // "已收藏" twice still changes the counter from 3 to 4 and the toast shows again.
        write(label, message)
        revision.intValue += 1
    }

    // Other values.
    fun readJson(state: State<*>): JSONObject? = state.value as JSONObject?
    fun getTrackJson(state: State<*>): JSONObject? = state.value as JSONObject?
    fun <T> readQueue(state: State<T>): T = state.value
    fun <T> readMetrics(state: State<T>): T = state.value
    fun <T> readHistory(state: State<T>): T = state.value
    fun <T> readLinks(state: State<T>): T = state.value
    fun <T> readOptions(state: State<T>): T = state.value
    fun <T> readList(state: State<T>): T = state.value
    fun <T> readItems(state: State<T>): T = state.value
    fun <T> readSet(state: State<T>): T = state.value
    fun <T> readMap(state: State<T>): T = state.value
    fun <T> readKeys(state: State<T>): T = state.value
    fun <T> readLoadResult(state: State<T>): T = state.value
    fun <T> getPlaybackResult(state: State<T>): T = state.value
    fun writeDataItem(state: MutableState<*>, value: Any?) = write(state, value)
    fun writeTrack(state: MutableState<*>, value: Any?) = write(state, value)
    fun writeEntries(state: MutableState<*>, value: Any?) = write(state, value)
    fun writeSet(state: MutableState<*>, value: Any?) = write(state, value)
    fun writeMap(state: MutableState<*>, value: Any?) = write(state, value)
    fun writeKeys(state: MutableState<*>, value: Any?) = write(state, value)

    // Counters and positions.
    fun readCount(state: MutableIntState): Int = state.intValue
    fun getCount(state: MutableIntState): Int = state.intValue
    fun getPriority(state: MutableIntState): Int = state.intValue
    fun getRetryCount(state: MutableIntState): Int = state.intValue
    fun getIndex(state: MutableIntState): Int = state.intValue
    fun setPriority(state: MutableIntState, value: Int) { state.intValue = value }
    fun setMode(state: MutableIntState, value: Int) { state.intValue = value }
    fun setSelectedIndex(state: MutableIntState, value: Int) { state.intValue = value }
    fun getPosition(state: MutableLongState): Long = state.longValue
    fun getDuration(state: MutableLongState): Long = state.longValue
    fun getCurrentPosition(state: MutableLongState): Long = state.longValue
    // Stores a resume position for the next load; it does not seek the player.
    fun seekTo(state: MutableLongState, positionMs: Long) { state.longValue = positionMs }
    fun readFloat(state: MutableFloatState): Float = state.floatValue
    fun setFloat(state: MutableFloatState, value: Float) { state.floatValue = value }

    /** Playback position to resume from when the current player is replaced. */
    fun computeSeekTarget(
        tracker: TvProgressTracker,
        playerState: State<*>,
        jsonTracker: State<*>,
        positionState: MutableLongState,
        player: ExoPlayer,
    ): Long {
        // Any exception from `currentPosition` is turned into 0, which sends the choice on to the
        // tracker and then to the stored position.
        val position = runCatching { player.currentPosition }.getOrDefault(0L)
        // For example, a player at 0 with a tracker at 42000 gives 42000, and with both at 0 the
        // stored position is returned, even if it is also 0.
        return when {
            position > 0L -> position
            tracker.positionMs > 0L -> tracker.positionMs
            else -> getPosition(positionState)
        }
    }

    /** Current position of the screen's player, for a reload that should resume where playback is. */
    fun computePositionDefault(
        tracker: TvProgressTracker,
        playerState: State<*>,
        retryTracker: State<*>,
        positionState: MutableLongState,
    ): Long {
        // With no player in the holder, the stored position is used directly; a holder that
        // contains something other than an `ExoPlayer` throws.
        val player = playerState.value as ExoPlayer? ?: return getPosition(positionState)
        return computeSeekTarget(tracker, playerState, retryTracker, positionState, player)
    }

    /**
     * An id that is absent gives `null`, and the last episode also gives `null` through
     * `getOrNull`. With duplicate ids the first match wins. For ids a, b and c, "b" gives c.
     */
    fun findItem(episodes: List<EpisodeItem>, id: String?): EpisodeItem? {
        val index = episodes.indexOfFirst { it.id == id }
        // The episode after the one with this id: the next one to play.
        return if (index < 0) null else episodes.getOrNull(index + 1)
    }

    /**
     * One Left/Right press: moves the seek preview by a step that grows while the key is held
     * (5 s, then 15 s, 30 s, 60 s), and shows the offset against the playing position.
     */
    fun dispatchStep(
        tracker: TvProgressTracker,
        holdStartState: MutableLongState,
        directionState: MutableIntState,
        playerState: MutableState<*>,
        durationState: MutableLongState,
        previewState: MutableLongState,
        lastStepState: MutableLongState,
        offsetLabelState: MutableState<*>,
        stepCount: MutableIntState,
        previewVisible: MutableState<*>,
        direction: Int,
    ) {
        val player = readPlayer(playerState)
        val now = SystemClock.elapsedRealtime()
        // A change of direction, or a gap since the last step that `isStale` reports, starts a new
        // hold; otherwise the step keeps growing from the earlier hold start.
        val fresh = directionState.intValue != direction || PlayerTimeUtils.INSTANCE.isStale(now, lastStepState.longValue)
        if (fresh) {
            holdStartState.longValue = now
            // A new hold restarts the preview from the real playing position rather than from an
            // old preview, so a reversal does not carry a stale offset.
            previewState.longValue = player.currentPosition.coerceAtLeast(0L)
            stepCount.intValue = 0
        }
        // ExoPlayer reports an unknown duration as a negative value, and coercing it to 0 keeps
        // the clamp bound non-negative.
        val duration = player.duration.coerceAtLeast(0L)
        // The step depends only on how long the key has been held since `holdStartState`, and its
        // sign comes from `direction`.
        val step = PlayerTimeUtils.INSTANCE.retryInterval(now - holdStartState.longValue)
        previewState.longValue = PlayerTimeUtils.INSTANCE.clampPosition(previewState.longValue, direction * step, duration)
        durationState.longValue = duration
        lastStepState.longValue = now
        stepCount.intValue += 1
        directionState.intValue = direction
        // The label shows the preview minus the live position: a preview of 65000 against a
        // playing position of 60000 formats 5000, and a rewind gives a negative difference.
        write(offsetLabelState, PlayerTimeUtils.INSTANCE.formatDuration(previewState.longValue - player.currentPosition))
        write(previewVisible, true)
        // The tracker already holds the previewed target before any seek, so `computeSeekTarget`
        // falls back to it if the player reports 0.
        tracker.positionMs = previewState.longValue
    }

    /** Key-up after steps: the preview position is committed with one seek and the preview hidden. */
    fun bindControls(
        tapDetector: RapidTapDetector,
        tracker: TvProgressTracker,
        directionState: MutableIntState,
        previewState: MutableLongState,
        durationState: MutableLongState,
        offsetLabelState: MutableState<*>,
        holdStartState: MutableLongState,
        playerState: MutableState<*>,
        previewVisible: MutableState<*>,
    ) {
        val player = readPlayer(playerState)
        // This records the commit time on the tap detector before the seek is issued.
        tapDetector.setLastTriggerMs(SystemClock.elapsedRealtime())
        // This is the only real seek for the whole hold; `dispatchStep` never moves the player.
        player.seekTo(previewState.longValue)
        tracker.positionMs = previewState.longValue
        // A direction of 0 differs from any non-zero direction, so the next press counts as fresh
        // in `dispatchStep` and resets the preview and the step count.
        directionState.intValue = 0
        // With the hold start cleared, no elapsed hold time carries over into the next step's
        // size.
        holdStartState.longValue = 0L
        write(offsetLabelState, "")
        write(previewVisible, false)
    }
}
