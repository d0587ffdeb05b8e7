package app.anime

import org.json.JSONObject

/** Checks a drama play response before it is cached and played. */
class PlaybackResponseValidator {
    companion object {
        /** An https url, an expiry, a known media transport and a well-formed fallback line. */
        @JvmStatic
        fun validate(response: JSONObject) {
            if (!response.optString("url").startsWith("https://") || response.optString("expires_at").isBlank()) {
                throw InvalidResponseException()
            }
            MediaTransport.validate(response)
            BackupUrls.buildFallbackConfig(response)
        }
    }
}
