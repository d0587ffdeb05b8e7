/*
 * Opens the user-session and vip-exchange-pending preference files in private mode and reads the
 * stored member_id once.
 */
package app.anime;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore2 {
    public final SharedPreferences userPrefs;
    public final SharedPreferences exchangePrefs;
    public final String memberId;
    public static final int LIMIT = 8;
    public static final Object lock = new Object();
    public static final Companion Companion = new Companion(null);

    public SessionStore2(Context context) {
        this.userPrefs = context.getSharedPreferences("user-session", 0);
        this.exchangePrefs = context.getSharedPreferences("vip-exchange-pending", 0);
        String stored = this.userPrefs.getString("member_id", "");
        // A missing value becomes the empty string; memberId is a snapshot and does not follow
        // later writes.
        if (stored == null) {
            stored = "";
        }
        this.memberId = stored;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
