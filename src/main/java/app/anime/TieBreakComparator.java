/*
 * Wraps another comparator and, only when it reports 0, compares the two CacheSupport.CacheEntry
 * tie-break keys instead.
 */
package app.anime;

import java.util.Comparator;

public final class TieBreakComparator
implements Comparator {
    public final Comparator $comparator;

    public TieBreakComparator(Comparator comparator) {
        this.$comparator = comparator;
    }

    @Override
    public final int compare(Object first, Object second) {
        int result = this.$comparator.compare(first, second);
        if (result == 0) {
            // Missing tie-break keys count as 0.
            Long firstKey = ((CacheSupport.CacheEntry)first).getTieBreakKey();
            boolean hasSecondKey = false;
            Long firstValue = firstKey != null ? firstKey : Long.valueOf(0L);
            Long secondKey = ((CacheSupport.CacheEntry)second).getTieBreakKey();
            if (secondKey != null) {
                hasSecondKey = true;
            }
            Long secondValue = secondKey;
            if (!hasSecondKey) {
                secondValue = 0L;
            }
            // Example: keys null and 5 are compared as 0 and 5, and two null keys are compared as
            // 0 and 0.
            result = kotlin.comparisons.ComparisonsKt.compareValues(firstValue, secondValue);
        }
        return result;
    }
}
