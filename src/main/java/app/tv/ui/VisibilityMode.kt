package app.tv.ui

/** Which part of the player overlay is shown: nothing, the control row, or one of the panels. */
enum class VisibilityMode {
    NONE,
    CONTROLS,
    EPISODES,
    QUALITY_LINE_SETTINGS,
    DANMAKU_SETTINGS,
    COMMENTS_DRAWER,
}
