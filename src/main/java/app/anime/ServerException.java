package app.anime;

/** Service discovery gave no usable record. */
public final class ServerException extends RuntimeException {
    public ServerException() {
        super("service discovery unavailable");
    }
}
