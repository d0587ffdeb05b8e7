package app.session;

import org.json.JSONObject;

/**
 * Reads a non-2xx reply body as an admission refusal: a JSON object of at most 4096 characters
 * whose code starts with admission_. Anything else gives null.
 */
public final class AdmissionErrorParser {
    private AdmissionErrorParser() {
    }

    public static AdmissionError parse(int status, String body) {
        if ((200 <= status && status < 300) || body == null || body.length() > 4096) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(body);
            String code = json.optString("code");
            if (!code.startsWith("admission_")) {
                return null;
            }
            return new AdmissionError(status, code, json.optString("error"));
        } catch (Exception e) {
            return null;
        }
    }
}
