package com.eldetor.app.network;

/**
 * A reply with a status outside 2xx: the status, the Retry-After wait in seconds and whether the
 * request may be sent again (an upgrade answer 426 is renegotiated only when it is).
 */
public final class HttpStatusException extends RuntimeException {
    public final int statusCode;
    public final long retryAfterSeconds;
    public final boolean retryable;

    public HttpStatusException(int statusCode, long retryAfterSeconds, boolean retryable) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
        this.retryAfterSeconds = retryAfterSeconds;
        this.retryable = retryable;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final long getRetryAfterSeconds() {
        return retryAfterSeconds;
    }

    public final boolean isRetryable() {
        return retryable;
    }
}
