/*
 * Supplies the current wall-clock time in whole seconds, so its readings follow changes to the
 * system clock.
 */
package app.session;

public final class SecondsClock extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public static final SecondsClock INSTANCE = new SecondsClock();

    public SecondsClock() {
        super(0);
    }

    @Override
    public final Long invoke() {
        return Long.valueOf(System.currentTimeMillis() / 1000);
    }
}
