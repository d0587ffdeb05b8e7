/*
 * Signals that the region access check itself could not be carried out.
 */
package app.anime;

public final class RegionCheckUnavailableException extends IllegalStateException {
    public RegionCheckUnavailableException() {
        super("region access check unavailable");
    }
}
