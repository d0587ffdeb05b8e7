package com.eldetor.app.security.guard;

/**
 * The time, on the elapsedRealtime clock, at which the block screen ends the process. Shared by
 * every SecurityBlockActivity, so a block screen created again keeps the first deadline.
 */
final class SecurityExitDeadline {
    private static final long WINDOW_MILLIS = 30000L;
    private long deadlineAt;

    synchronized void start(long now) {
        if (deadlineAt == 0L || now >= deadlineAt) {
            deadlineAt = now + WINDOW_MILLIS;
        }
    }

    synchronized long remaining(long now) {
        return Math.max(0L, deadlineAt - now);
    }
}
