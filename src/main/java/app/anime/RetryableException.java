package app.anime;

/** The delegated node could not serve the request this time; a counted retry is expected. */
public final class RetryableException extends RuntimeException {
    public RetryableException() {
        super("playback identity unavailable");
    }
}
