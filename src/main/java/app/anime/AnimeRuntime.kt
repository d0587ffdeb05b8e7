package app.anime

/** Process-wide state of the anime data layer; the activity reports whether the app is in the foreground. */
object AnimeRuntime {
    @Volatile
    @JvmStatic
    var isForeground: Boolean = false
        private set

    @JvmStatic
    fun setForeground(foreground: Boolean) {
        isForeground = foreground
    }
}
