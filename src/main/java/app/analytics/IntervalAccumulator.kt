package app.analytics

/**
 * Collects the active time of the analytics loop as runs: consecutive ticks with the same content
 * join into one run until a gap, a content change or markActive(false) closes it. snapshot hands
 * the runs out and starts over from its time.
 */
class IntervalAccumulator {
    data class IntervalRun(
        val startedAt: Long,
        val endedAt: Long,
        val dramaId: String,
        val playId: String,
        val edition: String,
        val market: String,
        val locale: String,
    )

    private val runs = mutableListOf<IntervalRun>()
    private var open: IntervalRun? = null

    @Synchronized
    fun record(startedAt: Long, endedAt: Long, dramaId: String, playId: String, edition: String, market: String, locale: String) {
        if (endedAt <= startedAt) return
        val current = open
        open = if (current != null && current.endedAt == startedAt && current.dramaId == dramaId &&
            current.playId == playId && current.edition == edition && current.market == market && current.locale == locale
        ) {
            current.copy(endedAt = endedAt)
        } else {
            current?.let { runs += it }
            IntervalRun(startedAt, endedAt, dramaId, playId, edition, market, locale)
        }
    }

    /** false closes the open run, so time after an inactive stretch starts a new one. */
    @Synchronized
    fun markActive(active: Boolean) {
        if (!active) {
            open?.let { runs += it }
            open = null
        }
    }

    /** The runs so far, with the open one cut at now; they are not handed out again. */
    @Synchronized
    fun snapshot(now: Long): List<IntervalRun> {
        val current = open
        val result = runs.toMutableList()
        if (current != null) {
            val cut = minOf(now, current.endedAt)
            if (cut > current.startedAt) result += current.copy(endedAt = cut)
            open = if (current.endedAt > cut) current.copy(startedAt = cut) else null
        }
        runs.clear()
        return result
    }

    @Synchronized
    fun reset() {
        runs.clear()
        open = null
    }

    companion object {
        /**
         * Progress counts only for the same content when the position moved forward by about what
         * the elapsed time at this speed allows (up to 1.5 times, plus 1 s of slack).
         */
        fun isValidProgress(sameContent: Boolean, elapsedSinceLast: Long, contentMoved: Long, speed: Float): Boolean {
            if (!sameContent || elapsedSinceLast <= 0L || contentMoved < 0L) return false
            return contentMoved <= (elapsedSinceLast * speed.coerceAtLeast(0f) * 1.5f).toLong() + 1_000L
        }
    }
}
