/*
 * Carries what a load request needs: the DownloadTrigger to use, whether to reload locally,
 * whether to ask the server for a forced refresh, and the nonce tracker to store after the
 * request.
 */
package app.tv;

import app.playback.DownloadTrigger;
import kotlin.jvm.internal.Intrinsics;

/** Request plan for a TV load. */
public final class LoadRequestPlan {
    public final DownloadTrigger trigger;

    public final boolean forceLocalReload;

    public final boolean serverForceRefresh;

    public final LoadNonceTracker nextTracker;
    public LoadRequestPlan(DownloadTrigger trigger, boolean forceLocalReload, boolean serverForceRefresh, LoadNonceTracker nextTracker) {
        // Both trigger and nextTracker are required; the constructor throws if either is null,
        // before storing any field.
        Intrinsics.checkNotNullParameter(trigger, "trigger");
        Intrinsics.checkNotNullParameter(nextTracker, "nextTracker");
        this.trigger = trigger;
        this.forceLocalReload = forceLocalReload;
        this.serverForceRefresh = serverForceRefresh;
        this.nextTracker = nextTracker;
    }

    public final DownloadTrigger getTrigger() {
        return trigger;
    }
    public final boolean isForceLocalReload() {
        return forceLocalReload;
    }
    public final boolean isServerForceRefresh() {
        return serverForceRefresh;
    }
    public final LoadNonceTracker getNextTracker() {
        return nextTracker;
    }

    @Override public boolean equals(Object obj) {
        if (!(obj instanceof LoadRequestPlan)) return false;
        LoadRequestPlan v = (LoadRequestPlan)obj;
        // The trigger is compared by identity rather than equals, while nextTracker is compared by
        // value, so two plans match only with the same trigger object and equal counters.
        if (this.trigger != v.trigger) return false;
        if (this.forceLocalReload != v.forceLocalReload) return false;
        if (this.serverForceRefresh != v.serverForceRefresh) return false;
        if (!Intrinsics.areEqual(this.nextTracker, v.nextTracker)) return false;
        return true;
    }
    @Override public int hashCode() {
        // Combines the four fields in the same order as equals, so equal plans hash alike.
        return (((this.trigger.hashCode()*31+Boolean.hashCode(this.forceLocalReload))*31+Boolean.hashCode(this.serverForceRefresh))*31+this.nextTracker.hashCode());
    }
    @Override public String toString() {
        return "TvLoadRequestPlan(trigger=" + trigger + ", forceLocalReload=" + forceLocalReload + ", serverForceRefresh=" + serverForceRefresh + ", nextTracker=" + nextTracker + ")";
    }
}
