/*
 * Overlays scrolling comments on a video player by tying a lane controller and a per-minute
 * comment cache to the playback position. One coroutine polls the player every 50 ms, feeds the
 * position to the lane and derives the current minute. A player listener handles seeks by clearing
 * the flights on screen and bumping a counter, so the loading coroutine restarts. The loader first
 * shows cached items for this minute and the previous one, then fetches them with retries,
 * prefetches the next minute and refreshes every minute. Disposal invalidates the cache and resets
 * the lane, and findFreeLane picks a free row for a new flight.
 */
package app.tv.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.Player
import app.anime.RemoteSource
import app.anime.SearchCache
import app.tv.DanmakuSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
internal fun TvDanmakuOverlay(
    api: RemoteSource,
    dramaId: String,
    episodeId: String,
    player: Player,
    settings: DanmakuSettings,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the context, api and ids, so a new episode builds a new controller; that rekeys the
    // minute state, the effects and the hosted view below.
    val lane = remember(context, api, dramaId, episodeId) { DanmakuLaneController(context) }
    val cache = remember(api, dramaId, episodeId) { SearchCache(api::fetchDanmakuNeighboringPages) }
    // -1 means no position has been read yet, so the loader stays idle until the polling loop sets
    // a minute.
    var currentMinute by remember(lane) { mutableLongStateOf(-1L) }
    // Bumped on every seek, so the loader effect restarts even when the seek lands in the same
    // minute.
    var discontinuityGeneration by remember(lane) { mutableLongStateOf(0L) }

    LaunchedEffect(lane, settings) {
        lane.applyConfig(settings)
    }
    DisposableEffect(lane, cache) {
        onDispose {
            cache.invalidate()
            lane.reset()
        }
    }
    DisposableEffect(lane, player, settings.isEnabled) {
        // When comments are disabled, no listener is registered, and disposal has nothing to undo.
        if (!settings.isEnabled) return@DisposableEffect onDispose {}

        val listener = object : Player.Listener {
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int,
            ) {
                // Clamped to one day minus a millisecond, so the minute stays within 0..1439,
                // which matches the prefetch bound below.
                val positionMs = newPosition.positionMs.coerceIn(0L, 86_399_999L)
                lane.update(positionMs, player.isPlaying, player.playbackParameters.speed)
                // Flights already on screen belong to the old position, so they are dropped before
                // the new minute's items arrive.
                lane.clearFlights()
                currentMinute = positionMs / 60_000L
                discontinuityGeneration += 1L
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    LaunchedEffect(lane, player, lifecycle, settings.isEnabled) {
        if (!settings.isEnabled) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            try {
                while (true) {
                    // For example, 125,000 ms gives minute 2; currentMinute changes only at a
                    // minute boundary, and only then does the loader restart.
                    var position = player.currentPosition.coerceIn(0L, 86_399_999L)
                    lane.update(position, player.isPlaying, player.playbackParameters.speed)
                    currentMinute = position / 60_000L
                    delay(50L)
                }
            } finally {
                // When the screen leaves RESUMED, the lane is told that playback has stopped;
                // runCatching keeps a failure here from hiding the cancellation.
                runCatching {
                    var position = player.currentPosition.coerceIn(0L, 86_399_999L)
                    lane.update(position, false, player.playbackParameters.speed)
                }
            }
        }
    }
    LaunchedEffect(cache, lane, currentMinute, lifecycle, discontinuityGeneration, settings.isEnabled) {
        if (!settings.isEnabled || currentMinute < 0L || dramaId.isBlank() || episodeId.isBlank()) return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Captured once; a later minute restarts the whole effect instead of changing this
            // loop.
            val minute = currentMinute
            // Show what is already cached before asking the network.
            val cached = withContext(Dispatchers.Default) {
                val payload = cache.getCached(dramaId, episodeId, minute * 60_000L) ?: return@withContext null
                // The previous minute is joined so that comments timed just before the boundary
                // still show; duplicates by id are dropped and the rest are sorted by position.
                val previous = if (minute <= 0) null else cache.getCached(dramaId, episodeId, (minute - 1) * 60_000L)
                (previous?.items.orEmpty() + payload.items).distinctBy { item -> item.id }.sortedBy { item -> item.positionMs }
            }
            if (cached != null) lane.setItems(cached)
            // Marks when items were last published; after 15 s with no new data, the lane is
            // emptied.
            var emptySinceMs = SystemClock.elapsedRealtime()
            var hasPayload = false
            while (true) {
                var published = false
                var attempt = 0
                // Up to three attempts, waiting 2 s and then 4 s between failures; a missing payload stops them.
                while (attempt < 3) {
                    try {
                        // A null payload for the current minute breaks out of the retry loop
                        // without publishing and without a delay.
                        val current = withContext(Dispatchers.IO) {
                            val previous = if (minute <= 0) null else cache.fetchAndCache(dramaId, episodeId, (minute - 1) * 60_000L, forceRefresh = false)
                            // forceRefresh is set once a retry or an earlier success has happened
                            // in this loop.
                            val payload = cache.fetchAndCache(
                                dramaId = dramaId,
                                episodeId = episodeId,
                                fromTime = minute * 60_000L,
                                forceRefresh = attempt > 0 || hasPayload,
                            ) ?: return@withContext null
                            if (minute < 1439) {
                                // Prefetch the next minute; its failure does not matter.
                                try {
                                    cache.fetchAndCache(dramaId, episodeId, (minute + 1) * 60_000L, forceRefresh = false)
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (ignored: Throwable) {
                                }
                            }
                            previous to payload
                        } ?: break
                        val items = withContext(Dispatchers.Default) {
                            (current.first?.items.orEmpty() + current.second.items)
                                .distinctBy { item -> item.id }
                                .sortedBy { item -> item.positionMs }
                        }
                        lane.setItems(items)
                        emptySinceMs = SystemClock.elapsedRealtime()
                        published = true
                        hasPayload = true
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // Waits 2 s after the first failure and 4 s after the second; the third
                        // failure ends the attempts with no wait.
                        if (attempt < 2) delay((attempt + 1) * 2_000L)
                        attempt++
                    }
                }
                // For example, after a publish at t=0 and 15 s of failing fetches, the stale items
                // are cleared instead of being shown again.
                if (!published && SystemClock.elapsedRealtime() - emptySinceMs > 15_000L) lane.setItems(emptyList())
                // A success refreshes after a minute; a failure or a missing payload tries again
                // after 15 s.
                delay(if (published) 60_000L else 15_000L)
            }
        }
    }
    // A new lane controller gets a fresh AndroidView.
    key(lane) {
        // The factory hands back the controller's own view, and onRelease resets the controller
        // when that view leaves composition.
        AndroidView(
            factory = { lane.view },
            modifier = modifier,
            onRelease = { lane.reset() },
        )
    }
}

// First lane in which no flight still reaches past the right edge of the view (plus the gap), or null.
internal fun findFreeLane(laneCount: Int, viewWidth: Int, gap: Float, occupied: List<LaneOccupancy>): Int? {
    if (viewWidth <= 0 || laneCount <= 0) return null
    // For example, with viewWidth 1000 and gap 20, a flight whose rightEdge is 990 gives 1010 >
    // 1000, so its lane counts as busy.
    return (0 until laneCount).firstOrNull { laneIndex ->
        occupied.none { flight -> flight.row == laneIndex && flight.rightEdgePx + gap > viewWidth }
    }
}
