/*
 * Splits an episode list into numbered pages for display and finds which page holds a given
 * episode. groupEpisodes orders the episodes with a comparator on episode number, reversed for
 * descending, chunks them by groupSize and wraps each chunk in an EpisodeGroup with a range label.
 * indexOfEpisode then walks those groups by id, and the position it returns can be used to reopen
 * the page that holds the current episode.
 */
package app.tv;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class EpisodeGrouper {

    public static final EpisodeGrouper INSTANCE = new EpisodeGrouper();

    public final List groupEpisodes(List episodes, int groupSize, boolean descending) {
        Intrinsics.checkNotNullParameter(episodes, "episodes");
        // An empty input returns before any sorting or chunking.
        if (episodes.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        Iterable chunks = CollectionsKt.chunked(descending ? CollectionsKt.sortedWith(episodes, new Comparator() {
            @Override
            public final int compare(Object first, Object second) {
                // The operands are swapped relative to the ascending comparator below, which
                // reverses the order.
                return ComparisonsKt.compareValues(((EpisodeItem) second).getNumber(), ((EpisodeItem) first).getNumber());
            }
        }) : CollectionsKt.sortedWith(episodes, new Comparator() {
            @Override
            public final int compare(Object first, Object second) {
                return ComparisonsKt.compareValues(((EpisodeItem) first).getNumber(), ((EpisodeItem) second).getNumber());
            }
        }), RangesKt.coerceAtLeast(groupSize, 1));
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(chunks, 10));
        int index = 0;
        for (Object chunk : chunks) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            List list = (List) chunk;
            // The label follows the sort order: first episode number, then last.
            int firstNumber = ((EpisodeItem) CollectionsKt.first(list)).getNumber();
            int lastNumber = ((EpisodeItem) CollectionsKt.last(list)).getNumber();
            String range;
            // A single-episode chunk gets a one-number label; otherwise first and last are joined
            // with a dash. For example, a descending chunk of 20 down to 11 is labelled "20 - 11"
            // but stores startNumber 11 and endNumber 20.
            if (firstNumber == lastNumber) {
                range = "第 " + firstNumber;
            } else {
                range = firstNumber + " - " + lastNumber;
            }
            arrayList.add(new EpisodeGroup(index, Math.min(firstNumber, lastNumber), Math.max(firstNumber, lastNumber), range + " 集", list));
            index = nextIndex;
        }
        return arrayList;
    }

    /**
     * Returns the position of the first group holding an episode with this id. It returns 0 when
     * groups is empty, when the guard on episodeId holds or when nothing matches, so a miss looks
     * like a hit in the first group. For example, with groups 1-10 and 11-20, episode 15's id
     * gives 1.
     */
    public final int indexOfEpisode(List groups, String episodeId) {
        Intrinsics.checkNotNullParameter(groups, "groups");
        Intrinsics.checkNotNullParameter(episodeId, "episodeId");
        if (groups.isEmpty() || StringsKt.isBlank(episodeId)) {
            return 0;
        }
        Iterator groupIterator = groups.iterator();
        int index = 0;
        search:
        while (true) {
            if (!groupIterator.hasNext()) {
                index = -1;
                break;
            }
            List items = ((EpisodeGroup) groupIterator.next()).getItems();
            for (Object item : items) {
                if (Intrinsics.areEqual(((EpisodeItem) item).getId(), episodeId)) {
                    // The labelled break leaves both loops with index still pointing at the
                    // matching group; the not-found path sets -1 instead, which is then mapped to
                    // 0.
                    break search;
                }
            }
            index++;
        }
        if (index < 0) {
            return 0;
        }
        return index;
    }
}
