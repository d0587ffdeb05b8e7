package app.anime

import java.util.concurrent.Executors

/** Runs discovery work off the caller's thread, one task at a time, on a daemon thread. */
class BackgroundTasks private constructor() {
    companion object {
        private val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "eldetor-discovery").apply { isDaemon = true }
        }

        fun launch(task: () -> Unit) {
            executor.execute {
                try {
                    task()
                } catch (e: Exception) {
                    DiagnosticsLog.log(System.currentTimeMillis() / 1000, e)
                }
            }
        }
    }
}
