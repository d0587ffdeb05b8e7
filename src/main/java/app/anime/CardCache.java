/*
 * Insertion-ordered cache of cards keyed by id, each stamped with the time it was added. Once it
 * exceeds 512 entries the oldest are evicted. The clock defaults to elapsed time since boot. All
 * changes happen while holding the map's monitor.
 */
package app.anime;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

public final class CardCache {
    public final int capacity;
    public final Function0 clock;
    public final LinkedHashMap entries;

    public CardCache(int i, Function0 function0) {
        Intrinsics.checkNotNullParameter(function0, "clock");
        this.capacity = i;
        this.clock = function0;
        this.entries = new LinkedHashMap<>();
    }

    public CardCache(int i, Function0 function0, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 of the mask selects ElapsedClock as the clock.
        this((i2 & 1) != 0 ? Random.Default.nextInt() : i, (i2 & 2) != 0 ? ElapsedClock.INSTANCE : function0);
    }

    public final void addCards(List list) {
        Intrinsics.checkNotNullParameter(list, "cards");
        LinkedHashMap linkedHashMap = this.entries;
        synchronized (linkedHashMap) {
            // One timestamp for the whole batch, so cards added together share an age.
            long jLongValue = ((Number) this.clock.invoke()).longValue();
            for (AnimeCard animeCard : (List<AnimeCard>) list) {
                // Cards with a slide id are skipped. Removing first moves a repeated id to the
                // end, because re-putting an existing key keeps its old position.
                if (animeCard.getSlideId() == null) {
                    this.entries.remove(animeCard.getId());
                    this.entries.put(animeCard.getId(), TuplesKt.to(animeCard, Long.valueOf(jLongValue)));
                }
            }
            // Evict the oldest entries beyond 512.
            while (this.entries.size() > 512) {
                LinkedHashMap linkedHashMap2 = this.entries;
                // The first key is the oldest insertion. For example, 515 entries lose three from
                // the front.
                linkedHashMap2.remove(CollectionsKt.first((Iterable) linkedHashMap2.keySet()));
            }
        }
    }
}
