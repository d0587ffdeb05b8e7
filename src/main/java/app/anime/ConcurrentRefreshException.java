package app.anime;

import java.io.IOException;

/** The transport's configuration was being refreshed by another call; the request may be sent again. */
public final class ConcurrentRefreshException extends IOException {
    public ConcurrentRefreshException() {
        super("transport configuration refresh in progress");
    }
}
