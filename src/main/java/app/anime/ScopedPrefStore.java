/*
 * Keeps a string set of entries in SharedPreferences under the owner's own key and removes the
 * entries that belong to a title. Removal runs only while owner is still the current owner. The
 * static lock serializes removals across all instances, so two stores cannot overwrite each
 * other's read-modify-write.
 */
package app.anime;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public final class ScopedPrefStore {
    public final SharedPreferences store;
    public final String owner;
    public final q3.a_2 currentOwner;
    public static final int LIMIT = 8;
    public static final Object lock = new Object();
    public static final J3.a_2 mutex = J3.c_2.b(false, 1, null);
    public static final Companion Companion = new Companion(null);

    public ScopedPrefStore(SharedPreferences store, String owner, q3.a_2 currentOwner) {
        this.store = store;
        this.owner = owner;
        this.currentOwner = currentOwner;
    }

    public final boolean isOwnerCurrent() {
        // False when z3.t_2.s(owner) holds; otherwise true only when owner equals the value
        // currentOwner supplies at this moment.
        return !z3.t_2.s(this.owner) && Objects.equals(this.owner, this.currentOwner.invoke());
    }

    public final Set<String> getEntries() {
        Set<String> entries = this.store.getStringSet(this.owner, e3.L_2.d());
        return entries == null ? e3.L_2.d() : entries;
    }

    public final void removeByTitle(String title) {
        synchronized (lock) {
            if (this.isOwnerCurrent()) {
                Set<String> entries = this.getEntries();
                Collection<String> kept = new ArrayList<>();
                for (String entry : entries) {
                    // Drops entries that z3.t_2.D matches against the title plus a slash, so the
                    // title abc is tested as abc/.
                    if (z3.t_2.D(entry, title + "/", false, 2, null)) continue;
                    kept.add(entry);
                }
                Set<String> remaining = e3.z_2.z0(kept);
                // Only write back when something was actually removed.
                if (remaining.size() != entries.size() && !this.store.edit().putStringSet(this.owner, remaining).commit()) {
                    // commit() writes synchronously; a false result means the removal was not
                    // stored, and it is reported as an exception.
                    throw new IllegalStateException("Check failed.");
                }
            }
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(r3.g_2 marker) {
            this();
        }
    }
}
