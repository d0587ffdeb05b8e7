/*
 * Helpers for an HTTP client that ignores any system proxy, and for deriving a fallback
 * configuration that points at a backup URL.
 */
package app.anime;

import java.net.Proxy;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import okhttp3.OkHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackupUrls {
    public static final OkHttpClient.Builder createClient() {
        return new OkHttpClient.Builder().proxy(Proxy.NO_PROXY);
    }

    /**
     * Returns null when there is no backup_url, when offline is true, or when the backup equals
     * url. Otherwise it validates the input and returns a copy.
     */
    public static final JSONObject buildFallbackConfig(JSONObject jSONObject) throws InvalidResponseException, JSONException {
        Intrinsics.checkNotNullParameter(jSONObject, "data");
        if (!jSONObject.has("backup_url") || jSONObject.optBoolean("offline")) {
            return null;
        }
        MediaTransport.Companion.validateConfig(jSONObject);
        String string = jSONObject.getString("backup_url");
        if (Intrinsics.areEqual(string, jSONObject.getString("url"))) {
            return null;
        }
        // A cenc entry needs a 32-hex-digit key_hex. For example, cenc with 30 digits throws,
        // while any other encryption value skips the check.
        if (!Intrinsics.areEqual(jSONObject.optString("encryption"), "cenc") || new Regex("[a-fA-F0-9]{32}").matches(jSONObject.optString("key_hex"))) {
            // Rebuilding the object from its text gives a separate copy, so the input stays
            // unchanged.
            JSONObject fallback = new JSONObject(jSONObject.toString()).put("url", string);
            fallback.remove("backup_url");
            // Dropping backup_url and variants means the copy cannot produce a further fallback.
            fallback.remove("variants");
            return fallback;
        }
        throw new InvalidResponseException();
    }
}
