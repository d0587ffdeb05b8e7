/*
 * Static helpers that decide how a playback load should run: whether an expiry time falls within a
 * safety margin, how a string key is formed from an episode and qualifier, and which
 * AnimeLoadRequestFlags each DownloadTrigger produces.
 */
package app.playback;

import kotlin.NoWhenBranchMatchedException;

/**
 * Helpers for building playback load requests.
 */
public abstract class LoadRequests {

    /** True when the timestamp is set and is no later than {@code nowMs + marginMs}. */
    public static final boolean isNearExpiry(Long expiresAtMs, long nowMs, long marginMs) {
        // With nowMs 1000 and margin 30000, any positive expiry up to 31000 counts; null or
        // non-positive expiries never do.
        return expiresAtMs != null && expiresAtMs > 0L && expiresAtMs <= nowMs + marginMs;
    }

    public static boolean isNearExpiry$default(Long expiresAtMs, long nowMs, long marginMs, int mask, Object marker) {
        // Kotlin default-argument entry point: mask bit 2 uses the current wall-clock time and bit
        // 4 a 30-second margin.
        return isNearExpiry(expiresAtMs, (mask & 2) != 0 ? System.currentTimeMillis() : nowMs, (mask & 4) != 0 ? 30000L : marginMs);
    }

    public static final String requestKey(String episodeId, String qualifier) {
        // A null qualifier still keeps the colon, so ("e1", null) gives "e1:".
        return episodeId + ":" + (qualifier == null ? "" : qualifier);
    }

    public static final AnimeLoadRequestFlags flagsForTrigger(DownloadTrigger trigger, boolean exactPosition, boolean airingBlocked) {
        switch (trigger) {
            case Initial: 
                return new AnimeLoadRequestFlags(false, false, exactPosition);
            case LineSwitch: 
            case CastExit: 
            case EntitlementRefresh: 
                return new AnimeLoadRequestFlags(true, false, true);
            case AutoRecover: 
                // Only the initial load keeps the caller's exactPosition; here a server refresh is
                // requested unless airing is blocked.
                return new AnimeLoadRequestFlags(true, !airingBlocked, true);
            case ManualRetry: 
                return new AnimeLoadRequestFlags(true, true, true);
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
    }
}
