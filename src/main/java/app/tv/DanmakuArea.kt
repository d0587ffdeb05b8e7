package app.tv

/** Share of the screen height that danmaku lanes may use. */
enum class DanmakuArea(val heightFraction: Float, val label: String) {
    QUARTER(0.25f, "1/4屏"),
    HALF(0.5f, "半屏"),
    THREE_QUARTERS(0.75f, "3/4屏"),
    FULL(1.0f, "全屏"),
}
