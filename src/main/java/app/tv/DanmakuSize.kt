package app.tv

/** Danmaku text size in dp. */
enum class DanmakuSize(val sizeDp: Float, val label: String) {
    SMALL(16f, "小"),
    MEDIUM(20f, "中"),
    LARGE(24f, "大"),
}
