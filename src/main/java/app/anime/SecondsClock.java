/*
 * Default clock for ConfigFetcher, returning the current wall-clock time in whole seconds since
 * the Unix epoch.
 */
package app.anime;

public final class SecondsClock extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final SecondsClock INSTANCE = new SecondsClock();

    public SecondsClock() {
        super(0);
    }

    @Override
    public final Long invoke() {
        return System.currentTimeMillis() / 1000;
    }
}
