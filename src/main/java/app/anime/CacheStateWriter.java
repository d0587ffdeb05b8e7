/*
 * Function adapter that hands each state to the bound store's writeState and boxes its success
 * flag.
 */
package app.anime;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class CacheStateWriter extends FunctionReferenceImpl implements Function1 {
    public CacheStateWriter(Object obj) {
        super(1, obj, DiscoveryCacheStore.class, "write", "write(Lcom/eldetor/app/network/DiscoveryCacheState;)Z", 0);
    }

    @Override
    public Object invoke(Object obj) {
        return writeState((EndpointConfig) obj);
    }

    /**
     * A null state is rejected before the store is touched. A false result means encoding or the
     * atomic write failed.
     */
    public final Boolean writeState(EndpointConfig cacheState) {
        Intrinsics.checkNotNullParameter(cacheState, "p0");
        return ((DiscoveryCacheStore) this.receiver).writeState(cacheState);
    }
}
