package app.anime

import app.session.Base64Codec
import org.json.JSONObject

/**
 * A signed document as the service sends it: `{"payload": url-base64 JSON, "signature": url-base64
 * Ed25519 signature}`. `text` is the JSON it was read from, kept to be stored and verified again.
 */
class SignedEnvelope(val payload: ByteArray, val signature: ByteArray, val text: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): SignedEnvelope = SignedEnvelope(
            Base64Codec.decodeUrlSafe(json.getString("payload")),
            Base64Codec.decodeUrlSafe(json.getString("signature")),
            json.toString(),
        )

        @JvmStatic
        fun fromText(text: String): SignedEnvelope = fromJson(JSONObject(text))
    }
}
