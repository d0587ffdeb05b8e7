/*
 * The exit deadline of the block screen, in elapsed-realtime milliseconds. It is set by the first
 * start only, so a recreated block screen does not push the exit further away.
 */
package com.eldetor.app.security.guard;

final class SecurityExitDeadline {
    private static final long EXIT_DELAY_MS = 30000L;
    private long deadline;

    synchronized void start(long now) {
        if (deadline == 0L) {
            deadline = now + EXIT_DELAY_MS;
        }
    }

    synchronized long remaining(long now) {
        return deadline == 0L ? EXIT_DELAY_MS : Math.max(0L, deadline - now);
    }
}
