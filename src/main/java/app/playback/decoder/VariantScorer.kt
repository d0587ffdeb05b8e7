package app.playback.decoder

import org.json.JSONObject

/** Ranks fallback variants: higher quality first, and a labelled variant beats an unlabelled one. */
object VariantScorer {
    fun score(variant: JSONObject, hasText: Boolean): Int =
        variant.optInt("quality", 0) * 2 + (if (hasText) 1 else 0)
}
