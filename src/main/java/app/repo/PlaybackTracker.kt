package app.repo

import app.analytics.PlaybackAnalytics

/**
 * Feeds the current playback to PlaybackAnalytics. flush re-reports the last position (before a
 * player rebuild), stop marks playback as no longer progressing, reset forgets the episode (line
 * switch).
 */
class PlaybackTracker {
    private var drama = ""
    private var episode = ""
    private var position = 0L

    @Synchronized
    fun report(dramaId: String, episodeId: String, positionMs: Long, speed: Float, playing: Boolean) {
        drama = dramaId
        episode = episodeId
        position = positionMs
        PlaybackAnalytics.recordContent(dramaId, episodeId, playing, positionMs, speed)
    }

    @Synchronized
    fun flush() {
        PlaybackAnalytics.recordContent(drama, episode, false, position, 1f)
    }

    @Synchronized
    fun stop() {
        flush()
        drama = ""
        episode = ""
    }

    @Synchronized
    fun reset() {
        drama = ""
        episode = ""
        position = 0L
        PlaybackAnalytics.recordContent("", "", false, 0L, 1f)
    }
}
