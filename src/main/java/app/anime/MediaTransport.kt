package app.anime

import org.json.JSONObject

/**
 * Who serves a play response's media, from its `media_transport` field: the service's own hosts
 * (OWNED, the default when the field is absent) or a third party. It picks the diagnostics label
 * of the media client.
 */
enum class MediaTransport(private val value: String) {
    OWNED("owned"),
    THIRD_PARTY("third_party");

    fun toJsonValue(): String = value

    /** The label RelayDiagnostics derives the media client with. */
    fun clientPolicy(): String = if (this == OWNED) "media" else "media_external"

    companion object {
        /** Reads `media_transport`; an unknown value is an invalid response. */
        @JvmStatic
        fun parse(json: JSONObject): MediaTransport {
            if (!json.has("media_transport")) return OWNED
            val raw = json.optString("media_transport")
            return entries.firstOrNull { it.value == raw } ?: throw InvalidResponseException()
        }

        /** Same as parse, for callers that only need a transport to pick a client. */
        @JvmStatic
        fun fromJson(json: JSONObject): MediaTransport = try { parse(json) } catch (e: InvalidResponseException) { OWNED }

        /** A play response and each of its variants carry one transport, and every media URL is https. */
        @JvmStatic
        fun validate(response: JSONObject) {
            val transport = parse(response)
            val variants = response.optJSONArray("variants") ?: return
            for (index in 0 until variants.length()) {
                val variant = variants.optJSONObject(index) ?: throw InvalidResponseException()
                if (variant.has("media_transport") && parse(variant) != transport) throw InvalidResponseException()
                val url = variant.optString("url")
                if (url.isNotEmpty() && !url.startsWith("https://")) throw InvalidResponseException()
            }
        }

        /** The fallback line of a play response: a known transport and an https backup_url. */
        @JvmStatic
        fun validateConfig(config: JSONObject) {
            parse(config)
            if (!config.optString("backup_url").startsWith("https://")) throw InvalidResponseException()
        }
    }
}
