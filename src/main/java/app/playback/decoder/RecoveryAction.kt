package app.playback.decoder

/** What to do after a decoder failure: rebuild the player, or fall back to software decoding. */
enum class RecoveryAction { RECLAIM_AND_REBUILD, SYNCHRONOUS_SOFTWARE_FALLBACK }
