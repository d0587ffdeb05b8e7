/*
 * A no-argument action that resets the breaker shared by all session clients. establishSession
 * passes it to the negotiation runner.
 */
package app.session;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CircuitBreakerReset extends Lambda implements Function0 {
    public static final CircuitBreakerReset INSTANCE = new CircuitBreakerReset();

    public CircuitBreakerReset() {
        super(0);
    }

    @Override
    public Object invoke() {
        reset();
        return Unit.INSTANCE;
    }

    public final void reset() {
        SessionClient.access$getCircuitBreaker$cp().reset();
    }
}
