/*
 * Compares CacheSupport.CacheEntry objects by getSortKey via g3.a_2.a; any other argument type
 * throws ClassCastException.
 */
package app.anime;

import java.util.Comparator;

public final class NumericKeyComparator
implements Comparator {
    public NumericKeyComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((CacheSupport.CacheEntry)first).getSortKey(), ((CacheSupport.CacheEntry)second).getSortKey());
    }
}
