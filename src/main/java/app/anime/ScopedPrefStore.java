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
    public final kotlin.jvm.functions.Function0 currentOwner;
    public static final int LIMIT = 8;
    public static final Object lock = new Object();
    public static final kotlinx.coroutines.sync.Mutex mutex = kotlinx.coroutines.sync.MutexKt.Mutex(false);
    public static final Companion Companion = new Companion(null);

    public ScopedPrefStore(SharedPreferences store, String owner, kotlin.jvm.functions.Function0 currentOwner) {
        this.store = store;
        this.owner = owner;
        this.currentOwner = currentOwner;
    }

    public final boolean isOwnerCurrent() {
        // False when kotlin.text.StringsKt.isBlank(owner) holds; otherwise true only when owner equals the value
        // currentOwner supplies at this moment.
        return !kotlin.text.StringsKt.isBlank(this.owner) && Objects.equals(this.owner, this.currentOwner.invoke());
    }

    public final Set<String> getEntries() {
        Set<String> entries = this.store.getStringSet(this.owner, kotlin.collections.SetsKt.emptySet());
        return entries == null ? kotlin.collections.SetsKt.emptySet() : entries;
    }

    public final void removeByTitle(String title) {
        synchronized (lock) {
            if (this.isOwnerCurrent()) {
                Set<String> entries = this.getEntries();
                Collection<String> kept = new ArrayList<>();
                for (String entry : entries) {
                    // Drops entries that z3.t_2.D matches against the title plus a slash, so the
                    // title abc is tested as abc/.
                    if (kotlin.text.StringsKt.startsWith(entry, title + "/", false)) continue;
                    kept.add(entry);
                }
                Set<String> remaining = kotlin.collections.CollectionsKt.toSet(kept);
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

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
