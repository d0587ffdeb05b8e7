/*
 * Singleton callable returning System.nanoTime, used as the clock when TimeoutGate's mask
 * constructor selects the default.
 */
package app.anime;

public final class NanoClock
extends kotlin.jvm.internal.FunctionReferenceImpl
implements kotlin.jvm.functions.Function0 {
    public static final NanoClock INSTANCE = new NanoClock();

    public NanoClock() {
        super(0, System.class, "nanoTime", "nanoTime()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.nanoTime();
    }
}
