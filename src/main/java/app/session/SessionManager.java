/*
 * The stored login of this device, kept in the private user-session preferences that the other
 * readers (member_id, session_revision) use. saveLoginResponse keeps the confirmed login response
 * with its token and member id and bumps session_revision; clearSession forgets them and bumps it
 * again, so watchers of session_revision:member_id see every change. Callers without a login get
 * a guest token from POST /api/v1/auth/guest, kept until its expires_at (epoch seconds).
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class SessionManager {
    public static final Object LOCK = new Object();
    public static final DoubleCheckedLoader GUEST_LOADER = new DoubleCheckedLoader();
    public final SharedPreferences prefs;
    public final SessionClient client;

    public SessionManager(Context context, SessionClient client) {
        this.prefs = context.getSharedPreferences("user-session", Context.MODE_PRIVATE);
        this.client = client;
    }

    /** The login token, or "" when logged out. */
    public final String currentToken() {
        String token = this.prefs.getString("token", "");
        return token != null ? token : "";
    }

    /** The login token, or null when logged out (the request then goes out with an empty token). */
    public final String optionalToken() {
        String token = currentToken();
        return token.length() == 0 ? null : token;
    }

    /** The login token; a logged-out caller gets LoginRequired, which the UI turns into QR login. */
    public final String requiredToken() {
        String token = currentToken();
        if (token.length() == 0) {
            throw new LoginRequired();
        }
        return token;
    }

    /**
     * Keeps the login response (token, user_id, member, entitlements) until clearSession. remember
     * is stored beside it as the caller's choice.
     */
    public final void saveLoginResponse(JSONObject json, boolean remember) {
        String token = json.optString("token").trim();
        JSONObject member = json.optJSONObject("member");
        String memberId = json.optString("user_id");
        if (memberId.length() == 0 && member != null) {
            memberId = member.optString("id");
        }
        synchronized (LOCK) {
            this.prefs.edit()
                    .putString("token", token)
                    .putString("member_id", memberId)
                    .putString("login_response", json.toString())
                    .putBoolean("remember", remember)
                    .putString("session_revision", UUID.randomUUID().toString())
                    .commit();
        }
    }

    /** The saved login response, or null when none is saved or it cannot be read. */
    public final JSONObject loadLoginResponse() {
        String raw = this.prefs.getString("login_response", null);
        if (raw == null || raw.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Forgets the login (token, member id, response); the guest token stays. */
    public final void clearSession() {
        synchronized (LOCK) {
            this.prefs.edit()
                    .remove("token")
                    .remove("member_id")
                    .remove("login_response")
                    .remove("remember")
                    .putString("session_revision", UUID.randomUUID().toString())
                    .commit();
        }
    }

    /**
     * The login token when logged in; otherwise the stored guest token while it has more than a
     * minute left, else a new one from the server, stored with its expiry. GUEST_LOADER lets one
     * caller fetch while the others wait for its token; the request runs outside LOCK.
     */
    public final String getOrFetchGuestToken() {
        String token = currentToken();
        if (token.length() != 0) {
            return token;
        }
        return GUEST_LOADER.getOrCreate(LOCK, () -> {
            String guest = this.prefs.getString("guest_token", "");
            long now = System.currentTimeMillis() / 1000;
            return guest != null && guest.length() != 0 && this.prefs.getLong("guest_expires_at", 0L) > now + 60 ? guest : null;
        }, () -> this.client.sendRequest("POST", "/api/v1/auth/guest", new JSONObject(), null, AlwaysTrue.INSTANCE).toString(), raw -> {
            JSONObject response;
            try {
                response = new JSONObject((String) raw);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            String guest = response.optString("token").trim();
            this.prefs.edit()
                    .putString("guest_token", guest)
                    .putLong("guest_expires_at", response.optLong("expires_at", 0L))
                    .commit();
            return guest;
        });
    }
}
