/*
 * Orders items by how recently their ids appear in a recent list, and picks the next item to show.
 * The id function maps each item to the value looked up in recent. pickNext builds on
 * distinctByRecency, and both rank items through recencyRank.
 */
package app.anime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public abstract class RecencyOrder {
    public static final <T> List<T> distinctByRecency(List<? extends T> items, List<?> recent, kotlin.jvm.functions.Function1 id) {
        HashSet<Object> seen = new HashSet<>();
        ArrayList<T> distinct = new ArrayList<>();
        for (T item : items) {
            // Keeps the first item for each id; later duplicates are dropped before sorting.
            if (!seen.add(id.invoke(item))) continue;
            distinct.add(item);
        }
        // Least recently used first; items never used rank lowest.
        return kotlin.collections.CollectionsKt.sortedWith(distinct, new Comparator<T>() {
            @Override
            public final int compare(T first, T second) {
                return kotlin.comparisons.ComparisonsKt.compareValues(RecencyOrder.recencyRank(recent, id, first), RecencyOrder.recencyRank(recent, id, second));
            }
        });
    }

    public static final <T> List<T> pickNext(List<? extends T> items, List<?> recent, String preferredId, boolean excludeRecent, kotlin.jvm.functions.Function1 id) {
        List<? extends T> candidates = items;
        if (excludeRecent) {
            ArrayList<T> fresh = new ArrayList<>();
            for (T item : items) {
                if (recent.contains(id.invoke(item))) continue;
                fresh.add(item);
            }
            candidates = fresh;
        }
        List<T> ordered = RecencyOrder.distinctByRecency(candidates, recent, id);
        T first = kotlin.collections.CollectionsKt.firstOrNull(ordered);
        // Empty input, or every item excluded, returns the empty list.
        if (first == null) {
            return ordered;
        }
        // Prefer the requested item when it ranks the same as the first one.
        T chosen = null;
        for (T candidate : ordered) {
            // With excludeRecent every candidate ranks -1, so the preferred item always takes the
            // head when present.
            if (Objects.equals(id.invoke(candidate), preferredId) && RecencyOrder.recencyRank(recent, id, candidate) == RecencyOrder.recencyRank(recent, id, first)) {
                chosen = candidate;
                break;
            }
        }
        if (chosen != null) {
            first = chosen;
        }
        List<T> head = kotlin.collections.CollectionsKt.listOf(first);
        Collection<T> rest = new ArrayList<>();
        for (T item : ordered) {
            // Filters by id, so the head appears only once.
            if (Objects.equals(id.invoke(item), id.invoke(first))) continue;
            rest.add(item);
        }
        return kotlin.collections.CollectionsKt.plus(head, rest);
    }

    public static final int recencyRank(List<?> list, kotlin.jvm.functions.Function1 id, Object item) {
        int index = list.indexOf(id.invoke(item));
        // Example with recent [a, b, c]: a ranks 3, c ranks 1, and an id not in the list ranks -1.
        return index < 0 ? -1 : list.size() - index;
    }
}
