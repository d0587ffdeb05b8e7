/*
 * Holds a deadline set a fixed span past the injected clock's reading. isExpired is true only
 * while a deadline has been set and the clock still reads below it.
 */
package app.anime;

public final class TimeoutGate {
    public long deadline;
    public final kotlin.jvm.functions.Function0 clock;

    public TimeoutGate(kotlin.jvm.functions.Function0 clock) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(clock, "now");
        this.clock = clock;
    }

    public final synchronized boolean isExpired() {
        return this.deadline != 0L && ((Number)this.clock.invoke()).longValue() < this.deadline;
    }

    public final synchronized void reset() {
        this.deadline = 0L;
    }

    public final synchronized void refreshDeadline() {
        // 60 seconds in nanoseconds
        this.deadline = ((Number)this.clock.invoke()).longValue() + 60000000000L;
    }

    /**
     * Bit 1 of mask swaps in NanoClock for the clock argument.
     */
    public TimeoutGate(kotlin.jvm.functions.Function0 clock, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? NanoClock.INSTANCE : clock);
    }
}
