/*
 * Supplies milliseconds derived from System.nanoTime, which are unaffected by wall-clock changes
 * and meaningful only as differences.
 */
package app.session;

public final class MonotonicClock extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final MonotonicClock INSTANCE = new MonotonicClock();

    public MonotonicClock() {
        super(0);
    }

    @Override
    public final Long invoke() {
        return Long.valueOf(System.nanoTime() / 1000000);
    }
}
