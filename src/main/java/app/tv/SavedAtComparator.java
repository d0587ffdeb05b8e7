/*
 * Orders map entries holding PageCache.Entry values by ascending savedAtMs, oldest first; restore
 * sorts rows with it before inserting them into the access-ordered map.
 */
package app.tv;

import java.util.Comparator;
import java.util.Map;

public final class SavedAtComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        long firstSavedAt = ((PageCache.Entry) ((Map.Entry) first).getValue()).getSavedAtMs();
        long secondSavedAt = ((PageCache.Entry) ((Map.Entry) second).getValue()).getSavedAtMs();
        return Long.compare(firstSavedAt, secondSavedAt);
    }
}
