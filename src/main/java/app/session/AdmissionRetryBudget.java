package app.session;

import java.util.ArrayDeque;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Process-wide budget for retrying a call after an admission refusal: at most three retries in any
 * minute and one at a time. A slot is taken with the caller's elapsed-realtime stamp and released
 * with the same stamp; a successful retry gives its slot back.
 */
public final class AdmissionRetryBudget {
    public static final Companion Companion = new Companion(null);
    private static final AdmissionRetryBudget instance = new AdmissionRetryBudget();
    private static final long WINDOW_MS = 60000L;
    private static final int MAX_RETRIES = 3;

    private final ArrayDeque<Long> stamps = new ArrayDeque<>();
    private boolean inFlight;

    /** Only refusals that a fresh session can cure are retried. */
    public final boolean isRetryable(String code) {
        return "admission_session_expired".equals(code) || "admission_session_unknown".equals(code);
    }

    public final synchronized boolean tryAcquire(long elapsedRealtime) {
        while (!stamps.isEmpty() && elapsedRealtime - stamps.peekFirst() >= WINDOW_MS) {
            stamps.pollFirst();
        }
        if (inFlight || stamps.size() >= MAX_RETRIES) {
            return false;
        }
        stamps.addLast(elapsedRealtime);
        inFlight = true;
        return true;
    }

    public final synchronized void release(long elapsedRealtime, boolean success) {
        inFlight = false;
        if (success) {
            stamps.removeLastOccurrence(elapsedRealtime);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
        }

        public final AdmissionRetryBudget getInstance() {
            return instance;
        }
    }
}
