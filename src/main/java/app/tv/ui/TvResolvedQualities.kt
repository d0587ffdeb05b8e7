package app.tv.ui

import org.json.JSONObject

/** One quality variant of a resolved stream; track is the variant's own play spec. */
data class TvResolvedQualityOption(
    val key: String,
    val label: String,
    val vipRequired: Boolean,
    val unsupported4kReason: String?,
    val track: JSONObject,
)

/** The quality variants of the stream being played and the key of the one in use. */
data class TvResolvedQualities(
    val activeKey: String,
    val options: List<TvResolvedQualityOption>,
) {
    // Label of the active variant, blank when none is active.
    fun title(): String = options.firstOrNull { it.key == activeKey }?.label.orEmpty()
}
