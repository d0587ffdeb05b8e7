/*
 * Exposes one process-wide BackoffGate; passing 1 selects the default MonotonicClock.
 */
package app.session;

public final class BackoffRegistry {
    public static final BackoffRegistry INSTANCE = new BackoffRegistry();
    public static final BackoffGate gate = new BackoffGate(null, 1, null);

    public final BackoffGate getGate() {
        return gate;
    }
}
