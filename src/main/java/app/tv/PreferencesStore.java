/*
 * Backs PageStore with one SharedPreferences instance. loadAll returns only its String entries.
 * write, removeKeys and clear each commit through an editor with apply, so changes show in memory
 * at once and reach disk asynchronously.
 */
package app.tv;

import android.content.SharedPreferences;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class PreferencesStore implements PageStore {
    public final SharedPreferences prefs;

    public PreferencesStore(SharedPreferences prefs) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.prefs = prefs;
    }

    @Override
    public Map<String, String> loadAll() {
        Map stringMap;
        Object value;
        // LinkedHashMap keeps the entries in the order getAll iterated them.
        LinkedHashMap result = new LinkedHashMap();
        Map allMap = this.prefs.getAll();
        Intrinsics.checkNotNullExpressionValue(allMap, "getAll(...)");
        Set<Map.Entry<String, Object>> entrySet = allMap.entrySet();
        for (Map.Entry entry : entrySet) {
            String key = (String) entry.getKey();
            value = entry.getValue();
            // Values of other types stored in the same file are skipped, not converted.
            if (!(value instanceof String)) {
                continue;
            }
            Intrinsics.checkNotNull(key);
            result.put(key, value);
        }
        stringMap = result;
        return stringMap;
    }

    @Override
    public void write(String key, String raw) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(raw, "raw");
        this.prefs.edit().putString(key, raw).apply();
    }

    @Override
    public void removeKeys(Collection<String> keys) {
        Intrinsics.checkNotNullParameter(keys, "keys");
        Collection collection = keys;
        // An empty collection returns before an editor is opened. Otherwise all removals go out in
        // a single apply.
        if (collection.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = this.prefs.edit();
        for (String element : keys) {
            editor.remove(element);
        }
        editor.apply();
    }

    @Override
    public void clear() {
        this.prefs.edit().clear().apply();
    }
}
