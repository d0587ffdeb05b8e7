package app.locale

/** The languages the API takes; ApiHelpersKt.languageCode maps them to "en" and "zh-Hant". */
enum class Language { TRADITIONAL_CHINESE, ENGLISH }
