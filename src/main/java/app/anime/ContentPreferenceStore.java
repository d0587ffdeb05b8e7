/*
 * Loads a ContentPreference for one account from shared preferences, under a key derived from the
 * account id. All instances share one static lock, so loads are serialized across stores. A
 * missing value yields the default preference, and a malformed one makes load throw
 * IllegalArgumentException.
 */
package app.anime;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;

import r3.g_2;
import r3.o_2;
import z3.c_2;

public final class ContentPreferenceStore {
    public final SharedPreferences prefs;
    public final String key;
    public static final ContentPreferenceStore.Companion companion = new ContentPreferenceStore.Companion();
    public static final int $stable = 8;
    public static final Object lock = new Object();

    public final ContentPreference load() {
        Object object = lock;
        synchronized(object) {
            String raw = this.prefs.getString(this.key, (String)null);
            return ContentPreference.companion.parse(raw);
        }
    }

    public ContentPreferenceStore(SharedPreferences prefs, String accountId) {
        super();
        try {
            o_2.e(prefs, "prefs");
            o_2.e(accountId, "accountId");
            this.prefs = prefs;
            // Convidados usam uma chave fixa; contas usam o SHA-256 do id em hexadecimal.
            this.key = accountId.length() == 0 ? "guest" : "member:" + e3.o_2.S(MessageDigest.getInstance("SHA-256").digest(accountId.getBytes(c_2.b)), "", null, null, 0, null, AccountIdHexFormatter.INSTANCE, 30, null);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public ContentPreferenceStore(Context context, String accountId) {
        // Mode 0 opens the preferences file private to this app.
        this(context.getSharedPreferences("content_preferences_v1", 0), accountId);
    }

    /** Relança qualquer Throwable sem precisar declará-lo. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(g_2 marker) {
            this();
        }
    }
}
