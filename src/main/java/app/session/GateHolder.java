/*
 * Process-wide holder of one SignalGate. It is created once during class initialisation and
 * returned by getGate.
 */
package app.session;

public final class GateHolder {
    public static final GateHolder INSTANCE;
    public static final SignalGate gate;
    public static final int SIZE_LIMIT = 8;

    static {
        GateHolder gateHolder = new GateHolder();
        INSTANCE = gateHolder;
        gate = new SignalGate();
    }

    public final SignalGate getGate() {
        return gate;
    }
}
