/*
 * Opens the private user-session and pending-danmaku preference files for a context, and reads
 * member_id once at construction. Later changes to that preference are not reflected in memberId.
 */
package app.anime;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {
    public static final Companion COMPANION = new Companion((kotlin.jvm.internal.DefaultConstructorMarker) null);
    public final SharedPreferences userPrefs;
    public final String memberId;
    public final SharedPreferences danmakuPrefs;
    public static final int SIZE = 8;
    public static final Object LOCK = new Object();

    public SessionStore(Context context) {
        super();
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter((Object) context, "context");
        this.userPrefs = context.getSharedPreferences("user-session", Context.MODE_PRIVATE);
        String storedId = this.userPrefs.getString("member_id", "");
        // Falls back to an empty string if getString returns null, so memberId is never null.
        this.memberId = storedId != null ? storedId : "";
        this.danmakuPrefs = context.getSharedPreferences("pending-danmaku", Context.MODE_PRIVATE);
    }

    public static SessionStore from(Context context) {
        return new SessionStore(context);
    }

    /** Drops what is kept for the session's member: the danmaku still waiting to be sent. */
    public final void clearAll() {
        synchronized (LOCK) {
            this.danmakuPrefs.edit().clear().commit();
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
