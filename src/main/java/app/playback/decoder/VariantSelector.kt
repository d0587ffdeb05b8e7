package app.playback.decoder

import org.json.JSONObject

/** Builds the track to play from a track and the variant chosen for it. */
object VariantSelector {
    /** A copy of track with every field of variant laid over it; the inputs stay unchanged. */
    fun mergeTrack(track: JSONObject, variant: JSONObject): JSONObject {
        val merged = JSONObject(track.toString())
        for (key in variant.keys()) {
            merged.put(key, variant.get(key))
        }
        return merged
    }
}
