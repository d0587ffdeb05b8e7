package app.anime;

/** Playback cannot start (for example offline with no local copy); the message is shown to the user. */
public final class PlaybackUnavailableException extends RuntimeException {
    public PlaybackUnavailableException(String message) {
        super(message);
    }
}
