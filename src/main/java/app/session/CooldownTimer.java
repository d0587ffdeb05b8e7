/*
 * Tracks when a cooldown ends. Extending it never moves the end earlier, and the check and the
 * update share the instance lock. The one-hour span assumes the caller passes milliseconds.
 */
package app.session;

public final class CooldownTimer {
    /**
     * Starts at 0, so isCoolingDown is false for any non-negative time until the first extension.
     */
    public long cooldownUntil;

    public final synchronized boolean isCoolingDown(long now) {
        return now < this.cooldownUntil;
    }

    // keeps the later of the current end and one hour after the given time
    public final synchronized void extendCooldown(long now) {
        this.cooldownUntil = Math.max(this.cooldownUntil, now + 3600000L);
    }
}
