package app.anime;

/** A configuration was refused for good; the fetch stops instead of trying the next endpoint. */
public final class NonRetryableException extends RuntimeException {
    public NonRetryableException(String message) {
        super(message);
    }
}
