package app.tv

/** Video decoder choice stored under decoder_mode. */
enum class DecoderMode(val key: String, val label: String) {
    AUTO_HARDWARE("auto_hardware", "硬解优先"),
    FORCE_SOFTWARE("force_software", "强制软解"),
}
