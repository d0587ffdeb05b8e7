/*
 * Default clock for ResolverCore: a singleton function returning whole seconds since the epoch,
 * with milliseconds dropped by integer division, so 1999 ms gives 1.
 */
package app.anime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DefaultClock extends Lambda implements Function0 {
    public static final DefaultClock INSTANCE = new DefaultClock();

    public DefaultClock() {
        super(0);
    }

    // Current time in epoch seconds.
    @Override
    public final Long invoke() {
        long currentTime = System.currentTimeMillis() / 1000;
        return currentTime;
    }
}
