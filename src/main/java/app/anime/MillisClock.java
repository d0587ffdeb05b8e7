/*
 * Singleton callable whose invoke returns the current wall-clock time in milliseconds from
 * System.currentTimeMillis.
 */
package app.anime;

public final class MillisClock
extends kotlin.jvm.internal.FunctionReferenceImpl
implements kotlin.jvm.functions.Function0 {
    public static final MillisClock INSTANCE = new MillisClock();

    public MillisClock() {
        super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.currentTimeMillis();
    }
}
