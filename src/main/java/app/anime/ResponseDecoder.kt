package app.anime

import org.json.JSONObject

/**
 * Turns an upstream reply (JSON; the playable model is its `data` object or the reply itself) into
 * a play response: url, media_type, the expiry of the play response that described the request,
 * and media_transport third_party. A reply without a url is `empty_model`; in strict mode so is
 * one without a media_type.
 */
object ResponseDecoder {
    fun decode(body: ByteArray, request: MediaRequest, strictMode: Boolean, active: () -> Boolean): JSONObject {
        if (!active()) throw java.util.concurrent.CancellationException()
        val reply = try { JSONObject(String(body, Charsets.UTF_8)) } catch (e: org.json.JSONException) { throw ApiErrorException("empty_response") }
        val model = reply.optJSONObject("data") ?: reply
        val url = model.optString("url").trim()
        if (url.isEmpty() || (strictMode && model.optString("media_type").isBlank())) throw ApiErrorException("empty_model")
        if (!url.startsWith("https://")) throw InvalidResponseException()
        return JSONObject()
            .put("url", url)
            .put("media_type", model.optString("media_type").ifBlank { "mp4" })
            .put("expires_at", request.expiresAt)
            .put("media_transport", MediaTransport.THIRD_PARTY.toJsonValue())
    }
}
