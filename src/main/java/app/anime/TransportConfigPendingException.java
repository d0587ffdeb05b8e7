package app.anime;

/** The signed transport configuration is not ready yet (not fetched, or rejected and waiting for a newer one). */
public final class TransportConfigPendingException extends RuntimeException {
    public TransportConfigPendingException() {
        super("transport configuration pending");
    }
}
