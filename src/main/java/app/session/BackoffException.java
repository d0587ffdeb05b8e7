/*
 * Carries a server back-off decision: an optional retry time, the server's time when it answered,
 * and whether the block is permanent. BackoffGate turns these into a local unblock deadline.
 */
package app.session;

public final class BackoffException extends BusinessException {
    public final boolean permanent;
    public final Long retryAt;
    public final long serverTime;

    public BackoffException(Long l, long j, boolean z) {
        // Always reported to the BusinessException base with status 403.
        super(403, 0L, null, null, 0, 0, 0, 0L, false);
        this.retryAt = l;
        this.serverTime = j;
        this.permanent = z;
    }

    public final boolean isPermanent() {
        return this.permanent;
    }

    public final Long getRetryAt() {
        return this.retryAt;
    }

    public final long getServerTime() {
        return this.serverTime;
    }
}
