package app.anime;

/** The delegated node has no upstream for this episode; the caller falls back to /play. */
public final class UnavailableException extends RuntimeException {
    public UnavailableException() {
        super("playback upstream unavailable");
    }
}
