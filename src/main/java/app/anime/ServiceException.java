/*
 * Carries a numeric service error code with retry hints. The message is a fixed prefix followed by
 * the code in parentheses, and the fields are public finals that the getters also expose.
 */
package app.anime;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ServiceException extends IllegalStateException {
    public final int code;
    public final long retryAfterSeconds;
    public final boolean retryable;

    // Default-argument constructor: a set mask bit replaces that argument with its default.
    public ServiceException(int code, long retryAfterSeconds, boolean retryable, int mask, DefaultConstructorMarker marker) {
        // Only bits 2 and 4 are read, because code has no default. For example, mask 6 gives
        // retryAfterSeconds 0 and retryable false.
        this(code, (mask & 2) != 0 ? 0 : retryAfterSeconds, (mask & 4) != 0 ? false : retryable);
    }

    public ServiceException(int code, long retryAfterSeconds, boolean retryable) {
        super("\u670d\u52a1\u8bf7\u6c42\u5931\u8d25 (" + code + ')');
        this.code = code;
        this.retryAfterSeconds = retryAfterSeconds;
        this.retryable = retryable;
    }

    public final long getRetryAfterSeconds() {
        return this.retryAfterSeconds;
    }

    public final int getCode() {
        return this.code;
    }

    public final boolean isRetryable() {
        return retryable;
    }
}
