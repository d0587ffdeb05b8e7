package app.tv

/** The root's tabs, in sidebar order. */
enum class CinemaTab { HOME, SCHEDULE_OR_RANKINGS, CATALOG, SEARCH, LIBRARY, SETTINGS }
