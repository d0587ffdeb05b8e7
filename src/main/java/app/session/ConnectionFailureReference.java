/*
 * Binds RelayManager.noteConnectionFailure to one resolver as a one-argument function.
 * establishSession hands it to the negotiation runner, which uses it to record a failed endpoint.
 */
package app.session;

import app.anime.RelayManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ConnectionFailureReference extends FunctionReferenceImpl implements Function1 {
    public ConnectionFailureReference(Object receiver) {
        super(1, receiver, RelayManager.class, "noteConnectionFailure", "noteConnectionFailure(Ljava/lang/String;)V", 0);
    }

    @Override
    public Object invoke(Object endpoint) {
        noteFailure((String) endpoint);
        return Unit.INSTANCE;
    }

    public final void noteFailure(String endpoint) {
        ((RelayManager) this.receiver).noteConnectionFailure(endpoint);
    }
}
