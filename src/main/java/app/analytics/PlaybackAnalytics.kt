/*
 * Tracks playback progress together with screen, lock and network activity, and reports heartbeats
 * and playback intervals to the analytics endpoints. Callers feed playback through recordContent
 * or recordPlayback, which replace the shared state snapshot via advancePlayback. start launches a
 * 500 ms polling loop that credits each active tick to an IntervalAccumulator, sends a heartbeat
 * every minute and an interval sample at most every four minutes. stop bumps generation so that
 * loop exits, then flushes pending intervals through the onStop closure that start installed. Both
 * methods are synchronized and share state, batchId and memberId with the loop.
 */
package app.analytics

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import app.anime.ContentScope
import app.anime.RelayManager
import app.anime.ResourceFetcher
import app.session.AlwaysTrue
import app.session.ClientRuntimeConfig
import app.session.SessionClient
import app.session.SessionManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object PlaybackAnalytics {
    /**
     * Samples go out every fourth heartbeat, at most once per 240 000 ms.
     */
    private const val HEARTBEAT_INTERVAL_MS = 60_000L
    /**
     * The SupervisorJob keeps a failing send coroutine from cancelling the heartbeat loop or other
     * sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var heartbeatJob: Job? = null
    /**
     * Each loop captures its own value and quits once it differs, so a loop launched before a stop
     * or restart cannot keep running or sending.
     */
    @Volatile private var generation = 0L

    data class Playback(
        val drama: String = "",
        val episode: String = "",
        val play: String = "",
        val at: Long = 0L,
        val position: Long = 0L,
        val valid: Boolean = false,
        val edition: String = ContentScope.default.edition,
        val market: String = "",
        val locale: String = "",
    )

    /**
     * This is replaced whole on every report, so the loop always reads a consistent snapshot.
     */
    @Volatile private var state = Playback()
    @Volatile private var running = false
    @Volatile private var memberId: String? = null
    /**
     * Sent as session_id. It is renewed after a stop longer than 30 s or a member change.
     */
    @Volatile private var batchId: String = id()
    /**
     * Zero means never stopped, which forces a new batch on the first start.
     */
    private var stoppedAt = 0L
    // 停止时提交当前实例尚未发送的区间。
    private var onStop: (() -> Unit)? = null

    /**
     * This is pure apart from newId. Empty drama or episode yields an invalid snapshot with a
     * blank play id. The play id survives only for unchanged content. Example: old at 5000,
     * position 10000; now 6000, position 11000 gives elapsedSinceLast 1000 and contentMoved 1000
     * for the validity check.
     */
    internal fun advancePlayback(
        old: Playback, elapsedMs: Long, drama: String, episode: String, validProgress: Boolean,
        position: Long, speed: Float, edition: String, market: String = "", locale: String = "",
        newId: () -> String = ::id,
    ): Playback {
        // Normalising first keeps the sameContent comparison consistent with stored snapshots.
        val normalizedEdition = edition.ifBlank { ContentScope.default.edition }
        if (drama.isEmpty() || episode.isEmpty()) {
            return Playback(at = elapsedMs, position = position, edition = normalizedEdition, market = market, locale = locale)
        }
        // A change of edition, market or locale counts as new content and gets a fresh play id.
        val sameContent = old.drama == drama && old.episode == episode && old.edition == normalizedEdition && old.market == market && old.locale == locale
        val contentMoved = position - old.position
        val elapsedSinceLast = elapsedMs - old.at
        val valid = validProgress && IntervalAccumulator.isValidProgress(sameContent, elapsedSinceLast, contentMoved, speed)
        return Playback(
            drama = drama,
            episode = episode,
            play = if (sameContent && old.play.isNotEmpty()) old.play else newId(),
            at = elapsedMs,
            position = position,
            valid = valid,
            edition = normalizedEdition,
            market = market,
            locale = locale,
        )
    }

    fun recordContent(drama: String, episode: String, validProgress: Boolean, position: Long, speed: Float, contentScope: ContentScope = ContentScope.default) {
        recordPlayback(drama, episode, validProgress, position, speed, contentScope.edition, contentScope.market, contentScope.locale)
    }

    /**
     * elapsedRealtime keeps the deltas immune to wall-clock changes.
     */
    fun recordPlayback(drama: String, episode: String, validProgress: Boolean, position: Long, speed: Float, edition: String, market: String, locale: String) {
        state = advancePlayback(
            state, SystemClock.elapsedRealtime(), drama, episode, validProgress,
            position, speed, edition, market, locale,
        )
    }

    /**
     * Time is credited to content only when the snapshot is valid and was taken 0 to 1500 ms
     * before endedAt. Example: state.at 10000 with endedAt 11200 gives 1200, which is credited.
     * With endedAt 12000 the gap is 2000, so the interval is recorded with empty ids and the
     * default edition.
     */
    internal fun accumulateInterval(accumulator: IntervalAccumulator, startedAt: Long, endedAt: Long, state: Playback) {
        val current = state.valid && state.drama.isNotEmpty() && state.play.isNotEmpty() &&
                (endedAt - state.at) in 0..1500
        accumulator.record(
            startedAt = startedAt,
            endedAt = endedAt,
            dramaId = if (current) state.drama else "",
            playId = if (current) state.play else "",
            edition = if (current) state.edition else ContentScope.default.edition,
            market = if (current) state.market else "",
            locale = if (current) state.locale else "",
        )
    }

    /**
     * The generation bump ends the loop and makes stillCurrent false for in-flight sends. Clearing
     * valid stops a later loop from crediting content until playback is reported again.
     */
    @Synchronized
    fun stop() {
        running = false
        generation += 1
        stoppedAt = SystemClock.elapsedRealtime()
        heartbeatJob?.cancel()
        heartbeatJob = null
        // The flush runs while the lock is held, but it only launches the send.
        onStop?.invoke()
        onStop = null
        state = state.copy(valid = false)
    }

    /**
     * Query failures count as on and unlocked, and a missing PowerManager counts as interactive.
     */
    private fun CoroutineScope.isScreenOnAndUnlocked(powerManager: PowerManager?, keyguardManager: KeyguardManager?): Boolean {
        val interactive = runCatching { powerManager?.isInteractive ?: true }.getOrDefault(true)
        if (!interactive) return false
        return runCatching { keyguardManager == null || !keyguardManager.isKeyguardLocked }.getOrDefault(true)
    }

    /**
     * A change to either value tells the loop that the session changed.
     */
    private fun readSessionKey(preferences: SharedPreferences): String {
        return "${preferences.getString("session_revision", "") ?: ""}:${preferences.getString("member_id", "") ?: ""}"
    }

    @Synchronized
    fun start(context: Context) {
        running = true
        // A second start while the loop lives launches nothing. After stop the job is null, so a
        // new loop starts.
        if (heartbeatJob?.isActive == true) return
        val now = SystemClock.elapsedRealtime()
        // 停止超过 30 秒后重新开始一个批次。
        if (stoppedAt == 0L || now - stoppedAt > 30_000L) {
            // Clearing state drops any snapshot from the old batch.
            batchId = id()
            state = Playback()
        }
        val app = context.applicationContext
        val cloud = ResourceFetcher()
        val runtime = ClientRuntimeConfig.resolveConfig()
        val installSource = InstallSource.of(app)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val sessions = SessionClient(RelayManager(app, cloud), cloud, true)
        val preferences = app.getSharedPreferences("user-session", Context.MODE_PRIVATE)
        // A pre-increment, so this loop's value differs from every earlier one.
        val instanceGeneration = ++generation
        val accumulator = IntervalAccumulator()
        // These locals are shared only by the loop and the onStop closure for this start.
        var heartbeatSession = ""
        var lastSampledAt = 0L
        var sessionKey = ""
        var activeBatchId = batchId
        // 电视端只要求可联网，其他设备要求网络已验证。
        fun networkActive(): Boolean = runCatching {
            // Without a ConnectivityManager, or on any exception, TV counts as online and other
            // devices as offline.
            if (connectivity == null) {
                runtime.isAndroidTv
            } else {
                val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                if (capabilities == null) false
                else if (runtime.isAndroidTv) capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                else capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        }.getOrDefault(runtime.isAndroidTv)
        // The intervals are snapshotted as of now. Every payload gets a fresh batch_id, while
        // session_id stays the active batch.
        fun batch(): JSONObject {
            val config = ClientRuntimeConfig.resolveConfig()
            val elapsed = SystemClock.elapsedRealtime()
            val intervalArray = buildIntervalsJson(accumulator.snapshot(elapsed), elapsed)
            return JSONObject().put("scope", environmentName(config))
                .put("install_source", installSource)
                .put("batch_id", id())
                .put("session_id", activeBatchId)
                .put("device", buildDeviceJson(config))
                .put("intervals", intervalArray)
        }
        // The flush is sent only if the session the loop last saw is still current and intervals
        // exist. It uses the token captured at the last heartbeat. Errors are swallowed.
        val newStop: () -> Unit = {
            accumulator.markActive(networkActive())
            val pending = batch()
            val pendingSession = heartbeatSession
            if (sessionKey == readSessionKey(preferences) && pending.getJSONArray("intervals").length() > 0) {
                scope.launch {
                    try {
                        sessions.sendWithRefresh("POST", "/api/v1/analytics/sample", pending, pendingSession, AlwaysTrue.INSTANCE)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        // Each start replaces it, and stop clears it after one call.
        onStop = newStop
        heartbeatJob = scope.launch {
            val powerManager = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val keyguardManager = app.getSystemService("keyguard") as? KeyguardManager
            var nextHeartbeatAt = 0L
            var lastTick = SystemClock.elapsedRealtime()
            var wasCurrent = false
            while (isActive && running && generation == instanceGeneration) {
                var now = SystemClock.elapsedRealtime()
                // Active means screen on, unlocked and network available.
                val current = isScreenOnAndUnlocked(powerManager, keyguardManager) && networkActive()
                val currentSession = readSessionKey(preferences)
                // Intervals from the old session are flushed with the old token before switching,
                // and only while active.
                if (currentSession != sessionKey) {
                    if (sessionKey.isNotEmpty() && current) {
                        accumulator.markActive(true)
                        val pending = batch()
                        if (pending.getJSONArray("intervals").length() > 0) {
                            try {
                                sessions.sendWithRefresh("POST", "/api/v1/analytics/sample", pending, heartbeatSession) {
                                    // The predicate turns false after stop, restart or network
                                    // loss.
                                    running && generation == instanceGeneration && networkActive()
                                }
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                            }
                        }
                    }
                    // Old-session intervals are dropped even when the flush was skipped or failed.
                    accumulator.reset()
                    val loadedMember = preferences.getString("member_id", "") ?: ""
                    // The first observation keeps the batch, and a different member starts a new
                    // one. memberId persists across start and stop.
                    if (memberId != null && memberId != loadedMember) batchId = id()
                    memberId = loadedMember
                    activeBatchId = batchId
                    sessionKey = currentSession
                    // Zeroing forces an immediate heartbeat and sample. Clearing wasCurrent skips
                    // the tick that spans the change.
                    lastSampledAt = 0
                    nextHeartbeatAt = 0L
                    wasCurrent = false
                }
                if (current && wasCurrent) {
                    // 仅在上一轮也处于活跃状态时记录两次轮询之间的区间。
                    accumulateInterval(accumulator, lastTick, now, state)
                }
                // A zero nextHeartbeatAt means the heartbeat is due at once.
                if (current && now >= nextHeartbeatAt) {
                    nextHeartbeatAt = now + HEARTBEAT_INTERVAL_MS
                    // This is rechecked before and during sends. It does not check the network.
                    val stillCurrent = { running && generation == instanceGeneration && isScreenOnAndUnlocked(powerManager, keyguardManager) && sessionKey == readSessionKey(preferences) }
                    try {
                        val currentRuntime = ClientRuntimeConfig.resolveConfig()
                        val hasUserId = (preferences.getString("member_id", "") ?: "").isNotEmpty()
                        // A token is fetched only when a member id is stored, otherwise the
                        // heartbeat goes out with an empty session.
                        heartbeatSession = if (hasUserId) SessionManager(app, sessions).currentToken() else ""
                        if (!stillCurrent()) {
                            accumulator.markActive(false)
                        } else {
                            sessions.sendWithRefresh("POST", "/api/v1/analytics/heartbeat", JSONObject().put("scope", environmentName(currentRuntime)).put("install_source", installSource), heartbeatSession, stillCurrent)
                            accumulator.markActive(true)
                            // Example: the first heartbeat samples, the ones at 60, 120 and 180 s
                            // skip, and the one at 240 s samples.
                            val shouldSample = lastSampledAt == 0L || now - lastSampledAt >= 4 * HEARTBEAT_INTERVAL_MS
                            if (shouldSample) {
                                val pending = batch()
                                // This is set before sending, so a failed sample is not retried
                                // until the next four-minute mark.
                                lastSampledAt = now
                                sessions.sendWithRefresh("POST", "/api/v1/analytics/sample", pending, heartbeatSession, stillCurrent)
                            }
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any failed request marks the accumulator inactive.
                        accumulator.markActive(false)
                    }
                    // Time spent in the sends is excluded from the next tick's interval, because
                    // lastTick becomes this refreshed value.
                    now = SystemClock.elapsedRealtime()
                }
                if (!current) {
                    accumulator.markActive(false)
                    // Resetting makes the heartbeat fire as soon as activity resumes.
                    nextHeartbeatAt = 0L
                }
                lastTick = now
                wasCurrent = current
                // Ticks are about 500 ms apart plus any send time.
                delay(500)
            }
        }
    }

    /**
     * A random UUID as 32 hex characters without dashes.
     */
    private fun id(): String = UUID.randomUUID().toString().replace("-", "")
    /**
     * Only an exact "release" build type reports production.
     */
    internal fun environmentName(config: ClientRuntimeConfig): String = if (config.buildType == "release") "production" else "test"

    /**
     * Blank or failing Build fields become "unknown", cut to 32, 64 and 128 characters.
     */
    internal fun buildDeviceJson(config: ClientRuntimeConfig): JSONObject =
        JSONObject().put("version_code", config.versionCode).put("version_name", config.versionName)
            .put("android", (runCatching { Build.VERSION.RELEASE }.getOrNull() ?: "").ifBlank { "unknown" }.take(32))
            .put("brand", (runCatching { Build.BRAND }.getOrNull() ?: "").ifBlank { "unknown" }.take(64))
            .put("model", (runCatching { Build.MODEL }.getOrNull() ?: "").ifBlank { "unknown" }.take(128))

    /**
     * Times are sent relative to now rather than as wall-clock values. Example: a run from 1000 to
     * 3000 with now 5000 gives ago_ms 2000 and duration_ms 2000. Edition, market and locale are
     * added only for runs with a drama.
     */
    internal fun buildIntervalsJson(runs: List<IntervalAccumulator.IntervalRun>, now: Long): JSONArray {
        val intervals = JSONArray()
        runs.forEach { run ->
            intervals.put(JSONObject().put("ago_ms", now - run.endedAt).put("duration_ms", run.endedAt - run.startedAt)
                .put("drama_id", run.dramaId).put("play_id", run.playId)
                .apply { if (run.dramaId.isNotEmpty()) put("edition", run.edition).put("market", run.market).put("locale", run.locale) })
        }
        return intervals
    }

}
