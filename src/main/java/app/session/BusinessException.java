/*
 * Holds what a failed API reply says, as built by RegionAccessHelper.parseErrorResponse, so
 * callers can branch on status and code and plan retries or cooldowns without reparsing the body.
 * Every field is final and set once in the constructor, and the getters only read them.
 */
package app.session;

/**
 * An error reply of the API: its HTTP status, the server's code and message, the Retry-After wait
 * (seconds, with whether it was given) and the playback cooldown fields of a retry refusal.
 */
public class BusinessException extends RuntimeException {
    public final int statusCode;
    /**
     * This is zero both when the reply gave no retry_after and when it gave zero;
     * retryAfterPresent tells the two apart.
     */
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
        // The throwable's message falls back to the code when the server sent no text, so a bare
        // {"code":"x_blocked"} yields "x_blocked".
        super(errorMessage != null && !errorMessage.isEmpty() ? errorMessage : code);
        this.statusCode = statusCode;
        this.retryAfterSeconds = retryAfterSeconds;
        // A null code or message becomes an empty string, so callers can call endsWith or isEmpty
        // on them without a null check.
        this.code = code != null ? code : "";
        this.errorMessage = errorMessage != null ? errorMessage : "";
        this.cooldownSeconds = cooldownSeconds;
        this.maxRetries = maxRetries;
        this.attemptsUsed = attemptsUsed;
        this.cooldownUntil = cooldownUntil;
        this.retryAfterPresent = retryAfterPresent;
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
