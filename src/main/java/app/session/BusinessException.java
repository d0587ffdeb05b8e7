/*
 * A non-2xx API reply from inside a frame: the inner status, the error code and message, the
 * Retry-After seconds (and whether it was given) and the playback retry-cooldown fields.
 */
package app.session;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class BusinessException extends RuntimeException {
    public final int statusCode;
    public final long retryAfterSeconds;
    public final String code;
    public final String errorMessage;
    public final int cooldownSeconds;
    public final int maxRetries;
    public final int attemptsUsed;
    public final long cooldownUntil;
    public final boolean retryAfterPresent;

    public BusinessException(int statusCode, long retryAfterSeconds, String code, String errorMessage,
            int cooldownSeconds, int maxRetries, int attemptsUsed, long cooldownUntil, boolean retryAfterPresent) {
        super(errorMessage == null || errorMessage.isEmpty() ? "服务请求失败 (" + statusCode + ')' : errorMessage);
        this.statusCode = statusCode;
        this.retryAfterSeconds = retryAfterSeconds;
        this.code = code;
        this.errorMessage = errorMessage;
        this.cooldownSeconds = cooldownSeconds;
        this.maxRetries = maxRetries;
        this.attemptsUsed = attemptsUsed;
        this.cooldownUntil = cooldownUntil;
        this.retryAfterPresent = retryAfterPresent;
    }

    // Default-argument constructor: a set mask bit replaces that argument with its default.
    public BusinessException(int statusCode, long retryAfterSeconds, String code, String errorMessage,
            int cooldownSeconds, int maxRetries, int attemptsUsed, long cooldownUntil, boolean retryAfterPresent,
            int mask, DefaultConstructorMarker marker) {
        this(statusCode, (mask & 2) != 0 ? 0L : retryAfterSeconds, (mask & 4) != 0 ? "" : code,
                (mask & 8) != 0 ? "" : errorMessage, (mask & 0x10) != 0 ? 0 : cooldownSeconds,
                (mask & 0x20) != 0 ? 0 : maxRetries, (mask & 0x40) != 0 ? 0 : attemptsUsed,
                (mask & 0x80) != 0 ? 0L : cooldownUntil, (mask & 0x100) != 0 ? false : retryAfterPresent);
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final long getRetryAfterSeconds() {
        return retryAfterSeconds;
    }

    public final String getCode() {
        return code;
    }

    public final String getErrorMessage() {
        return errorMessage;
    }

    public final int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public final int getMaxRetries() {
        return maxRetries;
    }

    public final int getAttemptsUsed() {
        return attemptsUsed;
    }

    public final long getCooldownUntil() {
        return cooldownUntil;
    }

    public final boolean isRetryAfterPresent() {
        return retryAfterPresent;
    }
}
