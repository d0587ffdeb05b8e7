/*
 * Pairs two int counters, the last handled reload nonce and the last handled account-login nonce,
 * as one immutable value with field-by-field equality.
 */
package app.tv;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LoadNonceTracker {
    /**
     * Stored as given; nothing here checks that the value only grows.
     */
    public final int lastHandledReloadNonce;
    public final int lastHandledAccountLoginNonce;

    public LoadNonceTracker(int lastHandledReloadNonce, int lastHandledAccountLoginNonce) {
        this.lastHandledReloadNonce = lastHandledReloadNonce;
        this.lastHandledAccountLoginNonce = lastHandledAccountLoginNonce;
    }

    // Each set bit of mask takes 0 for that parameter.
    public LoadNonceTracker(int lastHandledReloadNonce, int lastHandledAccountLoginNonce, int mask, DefaultConstructorMarker marker) {
        // Example: mask 1 sets the reload nonce to 0 and keeps the given login nonce, and mask 3
        // zeroes both; the marker is ignored.
        this((mask & 1) != 0 ? 0 : lastHandledReloadNonce, (mask & 2) != 0 ? 0 : lastHandledAccountLoginNonce);
    }

    public final int getLastHandledReloadNonce() {
        return lastHandledReloadNonce;
    }
    public final int getLastHandledAccountLoginNonce() {
        return lastHandledAccountLoginNonce;
    }

    @Override public String toString() {
        return "TvLoadNonceTracker(lastHandledReloadNonce=" + lastHandledReloadNonce + ", lastHandledAccountLoginNonce=" + lastHandledAccountLoginNonce + ")";
    }

    @Override public int hashCode() {
        return (Integer.hashCode(lastHandledReloadNonce)*31+Integer.hashCode(lastHandledAccountLoginNonce));
    }

    /**
     * Both counters must match, so a change in either nonce makes the tracker unequal to the
     * stored one.
     */
    @Override public boolean equals(Object other) {
        if (!(other instanceof LoadNonceTracker)) return false;
        LoadNonceTracker v = (LoadNonceTracker)other;
        if (this.lastHandledReloadNonce != v.lastHandledReloadNonce) return false;
        if (this.lastHandledAccountLoginNonce != v.lastHandledAccountLoginNonce) return false;
        return true;
    }
}
