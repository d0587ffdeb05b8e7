/*
 * Adapts RelayManager.resolveWithPolicy into a no-argument function bound to one resolver.
 * establishSession passes it to the negotiation runner, which obtains endpoint resolutions from
 * it.
 */
package app.session;

import com.eldetor.app.network.EndpointResolution;
import app.anime.RelayManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ResolvePolicyReference extends FunctionReferenceImpl implements Function0 {
    public ResolvePolicyReference(Object receiver) {
        super(0, receiver, RelayManager.class, "resolveWithPolicy",
                "resolveWithPolicy$tv_release()Lcom/eldetor/app/network/EndpointResolution;", 0);
    }

    @Override
    public final EndpointResolution invoke() {
        return ((RelayManager) this.receiver).resolveWithPolicy$tv_release();
    }
}
