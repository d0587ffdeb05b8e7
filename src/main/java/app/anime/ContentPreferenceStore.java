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

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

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
            Intrinsics.checkNotNullParameter(prefs, "prefs");
            Intrinsics.checkNotNullParameter(accountId, "accountId");
            this.prefs = prefs;
            // Convidados usam uma chave fixa; contas usam o SHA-256 do id em hexadecimal.
            this.key = accountId.length() == 0 ? "guest" : "member:" + kotlin.collections.ArraysKt.joinToString(MessageDigest.getInstance("SHA-256").digest(accountId.getBytes(Charsets.UTF_8)), "", "", "", -1, "...", AccountIdHexFormatter.INSTANCE);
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

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
