/*
 * Orders File objects by passing their lastModified timestamps to kotlin.comparisons.ComparisonsKt.compareValues; non-File arguments
 * throw ClassCastException.
 */
package app.anime;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator
implements Comparator {
    public LastModifiedComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        return kotlin.comparisons.ComparisonsKt.compareValues(((File)first).lastModified(), ((File)second).lastModified());
    }
}
