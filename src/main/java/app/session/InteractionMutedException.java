/*
 * A 429 on an interaction path with code interaction_muted: the account may not post until
 * muted_until (epoch seconds).
 */
package app.session;

public final class InteractionMutedException extends RuntimeException {
    public final long mutedUntil;

    public InteractionMutedException(long mutedUntil) {
        super("interaction_muted");
        this.mutedUntil = mutedUntil;
    }

    public final long getMutedUntil() {
        return mutedUntil;
    }
}
