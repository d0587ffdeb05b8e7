package app.anime

import app.session.Base64Codec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * The upstream request a play response hands to the client (`client_request`): an https url,
 * headers (content-type required, names lowercased), a standard-base64 body and the seconds within
 * which it must be sent (`send_within`) and its reply read (`read_within`), counted from `now`.
 */
class MediaRequest(
    val url: HttpUrl,
    val headers: Map<String, String>,
    val body: ByteArray,
    val sendDeadline: Long,
    val readDeadline: Long,
    val episode: String,
    val expiresAt: String,
    val scope: ContentScope,
) {
    companion object {
        @JvmStatic
        fun create(data: JSONObject, episode: String, scope: ContentScope, now: Long): MediaRequest {
            val spec = data.optJSONObject("client_request") ?: throw InvalidResponseException()
            val url = spec.getString("url").toHttpUrl()
            if (!url.isHttps) throw InvalidResponseException()
            val headers = LinkedHashMap<String, String>()
            spec.optJSONObject("headers")?.let { map -> map.keys().forEach { headers[it.lowercase()] = map.getString(it) } }
            if (headers["content-type"].isNullOrBlank()) throw InvalidResponseException()
            val sendWithin = spec.optLong("send_within", 10L).coerceIn(1L, 60L)
            val readWithin = spec.optLong("read_within", 30L).coerceIn(sendWithin, 120L)
            return MediaRequest(url, headers, Base64Codec.decodeStandard(spec.optString("body")), now + sendWithin, now + readWithin, episode, data.optString("expires_at"), scope)
        }
    }
}
