package app.tv

/** Where a focus request ended up. */
enum class FocusTarget { SIDEBAR, CONTENT_ENTRY, MODE_CAPSULE, NONE }
