/*
 * Bundles a yes/no refresh verdict with the nonce tracker to keep after the load, plus flags for a
 * local reload and a forced server refresh, as an immutable value.
 */
package app.tv;

import kotlin.jvm.internal.Intrinsics;

/**
 * Refresh decision for a load request, with the tracker to store afterwards.
 */
public final class LoadRefreshDecision {
    public final boolean forceRefresh;

    /**
     * Required non-null; the constructor throws before any field is set if it is missing.
     */
    public final LoadNonceTracker nextTracker;
    /**
     * Read through the public fields; unlike forceRefresh and nextTracker, this field and
     * serverForceRefresh have no getters.
     */
    public final boolean forceLocalReload;
    public final boolean serverForceRefresh;
    public LoadRefreshDecision(boolean forceRefresh, LoadNonceTracker nextTracker, boolean forceLocalReload, boolean serverForceRefresh) {
        Intrinsics.checkNotNullParameter(nextTracker, "nextTracker");
        this.forceRefresh = forceRefresh;
        this.nextTracker = nextTracker;
        this.forceLocalReload = forceLocalReload;
        this.serverForceRefresh = serverForceRefresh;
    }

    public final boolean isForceRefresh() {
        return forceRefresh;
    }
    public final LoadNonceTracker getNextTracker() {
        return nextTracker;
    }

    @Override public String toString() {
        return "TvLoadRefreshDecision(forceRefresh=" + forceRefresh + ", nextTracker=" + nextTracker + ", forceLocalReload=" + forceLocalReload + ", serverForceRefresh=" + serverForceRefresh + ")";
    }

    @Override public int hashCode() {
        return (((Boolean.hashCode(forceRefresh)*31+nextTracker.hashCode())*31+Boolean.hashCode(forceLocalReload))*31+Boolean.hashCode(serverForceRefresh));
    }

    /**
     * All four fields take part, and the tracker is compared by value, so decisions with equal
     * counters match even when built from different tracker objects.
     */
    @Override public boolean equals(Object other) {
        if (!(other instanceof LoadRefreshDecision)) return false;
        LoadRefreshDecision v = (LoadRefreshDecision)other;
        if (this.forceRefresh != v.forceRefresh) return false;
        if (!Intrinsics.areEqual(this.nextTracker, v.nextTracker)) return false;
        if (this.forceLocalReload != v.forceLocalReload) return false;
        if (this.serverForceRefresh != v.serverForceRefresh) return false;
        return true;
    }
}
