package app.anime;

/** A transport security failure (tls, pin or policy) of the service's own connections; reason says which check failed. */
public final class TransportException extends RuntimeException {
    public final String reason;
    public final String originId;
    public final long revision;

    public TransportException(String reason, String originId, long revision) {
        super("transport security failure (" + reason + ")");
        this.reason = reason;
        this.originId = originId;
        this.revision = revision;
    }

    public final String getReason() {
        return this.reason;
    }

    public final String getOriginId() {
        return this.originId;
    }

    public final long getRevision() {
        return this.revision;
    }
}
