/*
 * Immutable value object carrying three booleans for one episode load: whether to reload locally,
 * whether to ask the server to refresh, and whether playback must resume at the exact position;
 * equality and hashing cover all three.
 */
package app.playback;

/**
 * Flags describing how an episode load request should be executed.
 */
public final class AnimeLoadRequestFlags {
    public AnimeLoadRequestFlags(boolean forceLocalReload, boolean serverForceRefresh, boolean exactPosition) {
        this.forceLocalReload = forceLocalReload;
        this.serverForceRefresh = serverForceRefresh;
        this.exactPosition = exactPosition;
    }

    public final boolean forceLocalReload;
    public final boolean serverForceRefresh;
    public final boolean exactPosition;

    /**
     * Only the first two flags have getters; exactPosition is read through the public field.
     */
    public final boolean getForceLocalReload() {
        return forceLocalReload;
    }

    public final boolean getServerForceRefresh() {
        return serverForceRefresh;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnimeLoadRequestFlags)) {
            return false;
        }
        AnimeLoadRequestFlags other = (AnimeLoadRequestFlags) o;
        if (forceLocalReload != other.forceLocalReload) {
            return false;
        }
        if (serverForceRefresh != other.serverForceRefresh) {
            return false;
        }
        return exactPosition == other.exactPosition;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination in declaration order, so swapping two flag values
        // gives a different hash.
        return (Boolean.hashCode(forceLocalReload) * 31 + Boolean.hashCode(serverForceRefresh)) * 31
                + Boolean.hashCode(exactPosition);
    }

    @Override
    public String toString() {
        return "AnimeLoadRequestFlags(forceLocalReload=" + forceLocalReload + ", serverForceRefresh="
                + serverForceRefresh + ", exactPosition=" + exactPosition + ")";
    }
}
