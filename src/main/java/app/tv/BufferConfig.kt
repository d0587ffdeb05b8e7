package app.tv

/** Buffer sizes for the player's DefaultLoadControl (see PlaybackUtilsKt.buildPlaybackConfig). */
data class BufferConfig(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
    val backBufferMs: Int,
    val retainBackBuffer: Boolean,
    val targetBufferBytes: Int,
    val prioritizeTimeOverSize: Boolean,
)
