/*
 * Adapts System.currentTimeMillis to the Function0 clock that PageCache reads, returning the
 * current time in milliseconds as a Long.
 */
package app.tv;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class WallClock extends FunctionReferenceImpl implements Function0 {
    public static final WallClock SYSTEM = new WallClock();

    public WallClock() {
        super(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.currentTimeMillis();
    }
}
