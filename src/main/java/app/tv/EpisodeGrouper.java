/*
 * Splits an episode list into numbered pages for display and finds which page holds a given
 * episode. groupEpisodes orders the episodes with a comparator on episode number, reversed for
 * descending, chunks them by groupSize and wraps each chunk in an EpisodeGroup with a range label.
 * indexOfEpisode then walks those groups by id, and the position it returns can be used to reopen
 * the page that holds the current episode.
 */
package app.tv;

import e3.r_2;
import e3.s_2;
import e3.z_2;
import g3.a_2;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import r3.o_2;
import w3.h_2;
import z3.t_2;

public final class EpisodeGrouper {

    public static final EpisodeGrouper INSTANCE = new EpisodeGrouper();

    public final List groupEpisodes(List episodes, int groupSize, boolean descending) {
        o_2.e(episodes, "episodes");
        // An empty input returns before any sorting or chunking.
        if (episodes.isEmpty()) {
            return r_2.l();
        }
        Iterable chunks = z_2.L(descending ? z_2.n0(episodes, new Comparator() {
            @Override
            public final int compare(Object first, Object second) {
                // The operands are swapped relative to the ascending comparator below, which
                // reverses the order.
                return a_2.a(((EpisodeItem) second).getNumber(), ((EpisodeItem) first).getNumber());
            }
        }) : z_2.n0(episodes, new Comparator() {
            @Override
            public final int compare(Object first, Object second) {
                return a_2.a(((EpisodeItem) first).getNumber(), ((EpisodeItem) second).getNumber());
            }
        }), h_2.d(groupSize, 1));
        ArrayList arrayList = new ArrayList(s_2.v(chunks, 10));
        int index = 0;
        for (Object chunk : chunks) {
            int nextIndex = index + 1;
            if (index < 0) {
                r_2.u();
            }
            List list = (List) chunk;
            // The label follows the sort order: first episode number, then last.
            int firstNumber = ((EpisodeItem) z_2.R(list)).getNumber();
            int lastNumber = ((EpisodeItem) z_2.b0(list)).getNumber();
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
        o_2.e(groups, "groups");
        o_2.e(episodeId, "episodeId");
        if (groups.isEmpty() || t_2.s(episodeId)) {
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
                if (o_2.a(((EpisodeItem) item).getId(), episodeId)) {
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
