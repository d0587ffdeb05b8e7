package app.anime;

/** The playback policy changed while resolving; one immediate retry is expected. */
public final class TransientException extends RuntimeException {
    public TransientException() {
        super("playback policy changed");
    }
}
