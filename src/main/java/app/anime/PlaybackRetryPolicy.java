/*
 * Immutable retry limit and cooldown for playback, compared by value. A shared default is
 * reachable as DEFAULT or through Companion.getDefault().
 */
package app.anime;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PlaybackRetryPolicy {
    public static final Companion Companion = new Companion(null);
    /**
     * Mask 3 sets both bits, so the two 0 arguments are replaced and the policy gets 3 retries and
     * a 60 second cooldown.
     */
    public static final PlaybackRetryPolicy DEFAULT = new PlaybackRetryPolicy(0, 0, 3, null);
    private final int maxRetries;
    private final int cooldownSeconds;

    public PlaybackRetryPolicy(int maxRetries, int cooldownSeconds) {
        this.maxRetries = maxRetries;
        this.cooldownSeconds = cooldownSeconds;
    }

    public final int getMaxRetries() {
        return maxRetries;
    }

    public final int getCooldownSeconds() {
        return cooldownSeconds;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaybackRetryPolicy)) {
            return false;
        }
        PlaybackRetryPolicy playbackRetryPolicy = (PlaybackRetryPolicy) obj;
        if (this.maxRetries != playbackRetryPolicy.maxRetries) {
            return false;
        }
        return this.cooldownSeconds == playbackRetryPolicy.cooldownSeconds;
    }

    @Override
    public int hashCode() {
        // Matches equals(): the default policy (3, 60) hashes to 3 * 31 + 60 = 153.
        return (this.maxRetries * 31) + this.cooldownSeconds;
    }

    @Override
    public String toString() {
        return "AnimePlaybackRetryPolicy(maxRetries=" + this.maxRetries + ", cooldownSeconds=" + this.cooldownSeconds + ")";
    }

    public PlaybackRetryPolicy(int i, int i2, int i3, DefaultConstructorMarker defaultMarker) {
        // Bit 1 of i3 substitutes 3 for i, and bit 2 substitutes 60 for i2. Mask 2, for instance,
        // keeps the given retry count and uses a 60 second cooldown.
        this((i3 & 1) != 0 ? 3 : i, (i3 & 2) != 0 ? 60 : i2);
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultMarker) {
            this();
        }

        public final PlaybackRetryPolicy getDefault() {
            return PlaybackRetryPolicy.DEFAULT;
        }
    }
}
