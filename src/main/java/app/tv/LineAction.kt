package app.tv

/** Next step of automatic line recovery. */
enum class LineAction { USE_BACKUP_URL, SAME_LINE_REFRESH, SWITCH_ANIME_LINE, EXHAUSTED }
