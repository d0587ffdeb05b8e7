package app.anime;

/** A server response that is malformed or breaks the payload rules; it is not retried or fallen back from. */
public final class InvalidResponseException extends RuntimeException {
    public InvalidResponseException() {
        super("invalid response");
    }
}
