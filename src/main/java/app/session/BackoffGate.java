/*
 * Remembers one active BackoffException and when it lapses, measured on a millisecond clock. block
 * records a new exception only when it is permanent or carries a delay within 48 hours.
 * currentBlock and throwIfBlocked drop the block once its deadline has passed and then report or
 * throw the remaining block. All methods are synchronized on the gate.
 */
package app.session;

public final class BackoffGate {
    public BackoffException blocked;
    public Long blockedUntil;
    public final kotlin.jvm.functions.Function0 clock;

    public BackoffGate(kotlin.jvm.functions.Function0 nowMillis) {
        this.clock = nowMillis;
    }

    public BackoffGate(kotlin.jvm.functions.Function0 cVar, int i, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((i & 1) != 0 ? MonotonicClock.INSTANCE : cVar);
    }

    public final synchronized void throwIfBlocked() {
        BackoffException currentBlock = currentBlock();
        if (currentBlock != null) {
            throw currentBlock;
        }
    }

    public final synchronized BackoffException currentBlock() {
        // A null blockedUntil marks a permanent block, which this check never lifts.
        if (this.blockedUntil != null && ((Number) this.clock.invoke()).longValue() >= this.blockedUntil.longValue()) {
            this.blocked = null;
            this.blockedUntil = null;
        }
        return this.blocked;
    }

    public final synchronized void block(BackoffException value) {
        Long obj;
        Long retryAt = value.getRetryAt();
        Long l = null;
        if (retryAt != null) {
            obj = Long.valueOf(retryAt.longValue() - value.getServerTime());
        } else {
            obj = null;
        }
        // The delay is retryAt - serverTime in seconds and must lie in 1..172800. With retryAt
        // 1060 and serverTime 1000 the block ends 60000 ms after now; a zero, negative or missing
        // delay on a non-permanent exception is ignored.
        if (value.isPermanent() || (obj != null && obj.longValue() > 0 && obj.longValue() <= 172800)) {
            if (!value.isPermanent()) {
                l = Long.valueOf(((Number) this.clock.invoke()).longValue() + (obj.longValue() * 1000));
            }
            BackoffException backoffException = this.blocked;
            if (backoffException != null) {
                // An existing permanent block is never replaced.
                if (this.blockedUntil == null) {
                    return;
                }
                // A timed block is kept when it already lasts at least as long as the new one; a
                // new permanent block always replaces it.
                if (l != null && this.blockedUntil.longValue() >= l.longValue()) {
                    return;
                }
            }
            this.blocked = value;
            this.blockedUntil = l;
        }
    }
}
