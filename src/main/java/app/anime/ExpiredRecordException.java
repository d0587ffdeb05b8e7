package app.anime;

/** A signed discovery record or configuration that is valid but past its expiry. */
public final class ExpiredRecordException extends RuntimeException {
    public ExpiredRecordException() {
        super("discovery record expired");
    }
}
