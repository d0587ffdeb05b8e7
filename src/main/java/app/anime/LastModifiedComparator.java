/*
 * Orders File objects by passing their lastModified timestamps to g3.a_2.a; non-File arguments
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
        return g3.a_2.a(((File)first).lastModified(), ((File)second).lastModified());
    }
}
